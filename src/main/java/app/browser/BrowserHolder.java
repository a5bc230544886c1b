package app.browser;

/**
 * Hands the search box listener to a SearchSuggestionTask.
 */
final class BrowserHolder {
	final BrowserTab$3 window;

	BrowserHolder(BrowserTab$3 window) {
		this.window = window;
	}
}
