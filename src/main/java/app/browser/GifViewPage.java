/*
 * Opens a resizable dialog showing the gif page under the browser's base URL, with title,
 * description and image URL passed as encoded query parameters. When the dialog closes, it tells
 * the main browser's page through window.onMessage.
 */
package app.browser;

import encoding.UrlEncoder;
import jsbridge.BrowserInjector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public final class GifViewPage extends BrowserDialog {
    private String title;
    private String description;
    private String imageUrl;

    {
    	this.width = 1000;
    	this.height = 600;
        this.dialogName = "gifview";
        this.debugDialogName = "debug-gifview";
        this.flags = SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX;
    }

    public GifViewPage(String title, String description, String imageUrl) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    @SuppressWarnings("ConstantConditions")
	public final void openIn(final BuilderBrowser browser) {
        // Each value is URL-encoded, so spaces, & or = in a title or description cannot split the
        // query.
        super.open(null, browser.getBaseUrl() + "/gif.html" + "?title=" + UrlEncoder.encode(title)
                        + "&description=" + UrlEncoder.encode(description) + "&img=" + UrlEncoder.encode(imageUrl),
                browser.getMainBrowser());

        // Closing the dialog tells the page in the main browser that the gif view has closed.
        shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				BrowserInjector.executeScript(browser.getMainBrowser(), "window.onMessage({id:'gifViewClose'})");
			}
		});
        shell.setText(title);
    }
}
