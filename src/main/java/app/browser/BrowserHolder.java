package app.browser;

/**
 * Hands the search box listener to a SearchSuggestionTask.
 */
final class BrowserHolder {
	final BrowserTab$3 listener;

	BrowserHolder(BrowserTab$3 listener) {
		this.listener = listener;
	}
}
