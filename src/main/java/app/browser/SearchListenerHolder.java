package app.browser;

/**
 * Hands the search box listener to a SearchSuggestionTask.
 */
final class SearchListenerHolder {
	/**
	 * The listener whose pending task the suggestion task sets.
	 */
	final BrowserTab$3 listener;

	SearchListenerHolder(BrowserTab$3 listener) {
		this.listener = listener;
	}
}
