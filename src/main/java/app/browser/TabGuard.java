package app.browser;

/**
 * Tells a tab whether its bridge to page scripts is offered (BrowserTab.addBridgeHandler).
 */
public interface TabGuard {
	/**
	 * True when the tab may add its bridge handler for page scripts.
	 */
	boolean isSupported();
}
