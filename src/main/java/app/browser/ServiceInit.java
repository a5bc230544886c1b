package app.browser;

import com.google.common.collect.ImmutableList;

/**
 * Prepares, once per process, the page blacklist that wizard pages receive as
 * {@code window['blacklist']}: a JavaScript array of URL patterns whose requests are blocked while
 * {@code window.blacklistEnabled} is set. The program ships no entries.
 */
public final class ServiceInit {

	private static String blacklist;

	public static synchronized void init() {
		// Serialized only once, from an empty list; later calls leave it unchanged.
		if (blacklist == null) {
			blacklist = BrowserWindow.getSerializer().serialize(ImmutableList.<String>of());
		}
	}

	/** The blacklist as a JavaScript value literal. */
	public static String blacklistScript() {
		// Calling init here means the literal exists even if nothing called init before.
		init();
		return blacklist;
	}
}
