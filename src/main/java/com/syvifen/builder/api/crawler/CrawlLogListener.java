/*
 * Formats each crawl event as one tab-separated line of time, status, depth, target URL, related
 * URL and exception, ending in a newline. The line goes first to the overridable write hook, which
 * does nothing here, then to the optional writer, which is flushed after every event.
 */
package com.syvifen.builder.api.crawler;

import app.crawl.CrawlListener;
import app.crawl.CrawlStatus;
import app.crawl.CrawlTarget;

import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class CrawlLogListener implements CrawlListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlLogListener.class);
	/**
	 * SimpleDateFormat is not thread-safe, so crawler threads take turns with this instance.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	
	private Writer logStreamWriter;
	
	@Override
	public void onEvent(CrawlTarget target, CrawlStatus status, CrawlTarget related, Throwable e) {
		StringBuilder sb = new StringBuilder();
		synchronized (DATE_FORMAT) {
			sb.append(DATE_FORMAT.format(new Date()));
		}
		sb.append('\t');
		sb.append(status.toString());
		sb.append('\t');
		sb.append(String.valueOf(target.depth));
		sb.append('\t');
		sb.append(target.url);
		sb.append('\t');
		// Empty fields keep their tabs, so every line has the same six columns.
		if (related != null) {
			sb.append(related.url);
		}
		sb.append('\t');
		if (e != null) {
			sb.append(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		sb.append('\n');

		String message = sb.toString();

		write(message);
		
		if (logStreamWriter != null) {
			try {
				logStreamWriter.write(message);
				logStreamWriter.flush();
			} catch (Exception ex) {
				LOGGER.error("crawling error", ex);
			}
		}
	}

	protected void write(String message) {// for override
	}
	
	@Override
	public void onStop() {
	}
}
