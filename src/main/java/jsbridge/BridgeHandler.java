/*
 * Contract for creating the JavaScript-callable function installed into a given Browser.
 */
package jsbridge;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

public interface BridgeHandler {

    BrowserFunction createFunction(Browser browser);
}
