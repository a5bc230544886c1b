/*
 * Counts crawl events in the shared Stats object, incrementing one counter for each recognized
 * status.
 */
package com.syvifen.builder.api.crawler;

import app.crawl.CrawlListener;
import app.crawl.CrawlStatus;
import app.crawl.CrawlTarget;

import com.syvifen.builder.api.crawler.data.Stats;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CrawlStatsListener implements CrawlListener {

	private Stats stats;

	@Override
	public void onEvent(CrawlTarget target, CrawlStatus status, CrawlTarget related, Throwable e) {
		switch (status) {
		case QUEUE:
			stats.getQueue().incrementAndGet();
			break;
		case FETCH:
			stats.getFetch().incrementAndGet();
			break;
		case CONVERT:
			stats.getConvert().incrementAndGet();
			break;
		case FAILED_CONVERT:
			stats.getFailedConvert().incrementAndGet();
			break;
		// Server failures are counted as failed fetches.
		case SERVER_FAIL:
			stats.getFailedFetch().incrementAndGet();
			break;
		case ERROR:
			stats.getError().incrementAndGet();
			break;
		case ROBOTS_DISALLOWED:
			stats.getRobots().incrementAndGet();
			break;
		// Links, uploads, upload failures and any other status change no counter.
		case LINK:
		case UPLOADED:
		case UPLOAD_FAILED:
		default:
		}
	}

	/**
	 * Nothing is released at stop; the counts stay in the Stats object.
	 */
	@Override
	public void onStop() {
		//nothing
	}
}
