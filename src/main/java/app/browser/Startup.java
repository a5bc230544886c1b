package app.browser;

/**
 * Called after each builder or document tab has created its browsers. Start-up has nothing left
 * to prepare per tab, so repeated calls do nothing.
 */
final class Startup {

	/**
	 * Empty, so any number of calls has no effect.
	 */
	static void init() {
	}
}
