package app.browser;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Opens the import site (in the import browser, else the home browser), and fetches and caches the
 * 16x16 site icons of the search suggestions.
 */
final class ImageFetcher {
	/** Icons by site ("scheme://host:port"). */
	private static final Map<String, ImageData> icons = new ConcurrentHashMap<String, ImageData>();

	private final Browser importBrowser;
	private final Browser homeBrowser;

	ImageFetcher(Browser importBrowser, Browser homeBrowser) {
		this.importBrowser = importBrowser;
		this.homeBrowser = homeBrowser;
	}

	void fetch(String url) {
		(importBrowser != null && !importBrowser.isDisposed() ? importBrowser : homeBrowser).setUrl(url);
	}

	/** The icon of the page's site if it was fetched before, else null. */
	static ImageData cachedImage(String href) {
		final String site = siteOf(href);
		return site == null ? null : icons.get(site);
	}

	/** Fetches /favicon.ico of the page's site on the executor. */
	static ListenableFuture<ImageData> fetchImage(final String href) {
		return BrowserWindow.getExecutor().submit(new Callable<ImageData>() {
			@Override
			public ImageData call() throws Exception {
				final String site = siteOf(href);
				// A href that cannot be parsed gives "null/favicon.ico"; the URL constructor
				// rejects it, and the future fails.
				final URLConnection connection = new URL(site + "/favicon.ico").openConnection();
				// Five seconds each for connecting and for reading.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				try (InputStream in = connection.getInputStream()) {
					// Only the first image in the file is used, and other sizes are scaled, for
					// example 32x32 down to 16x16.
					final ImageData data = new ImageLoader().load(in)[0];
					final ImageData icon = data.width == 16 && data.height == 16 ? data : data.scaledTo(16, 16);
					// Cached by site, so later pages of the same site reuse the icon; failed
					// fetches are not cached.
					icons.put(site, icon);
					return icon;
				}
			}
		});
	}

	private static String siteOf(String href) {
		try {
			final URL url = new URL(href);
			return url.getProtocol() + "://" + url.getHost() + (url.getPort() >= 0 ? ":" + url.getPort() : "");
		} catch (Exception e) {
			return null;
		}
	}
}
