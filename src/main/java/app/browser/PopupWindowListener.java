/*
 * Decides what a browser pop-up does when it becomes visible, driven by the handler's target tab,
 * blocked flag, URL and opener. The outcomes are: discard the pop-up shell, show it as is, route
 * it into a new app, builder or document tab, or block it behind a notification that can still
 * open it. Tabs opened here are stored on the handler, so a later show event discards the shell
 * instead.
 */
package app.browser;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.widgets.Shell;

final class PopupWindowListener implements VisibilityWindowListener {

    private PopupWindowHandler owner;
	private final Shell popupShell;
	private final Browser popupBrowser;

	PopupWindowListener(PopupWindowHandler owner, Shell popupShell,
			Browser popupBrowser) {
        this.owner = owner;
		this.popupShell = popupShell;
		this.popupBrowser = popupBrowser;
	}

	public void hide(WindowEvent event) {
	}

	public void show(WindowEvent event) {
        // A pop-up that already has a tab or has been blocked is discarded.
        if (owner.tab != null || owner.blocked) {
			if (!popupShell.isDisposed()) {
				popupShell.dispose();
			}
			return;
		}

		// An about:blank pop-up is opened directly only when the tab it comes from allows it.
		if (owner.url != null && owner.url.equals("about:blank") && owner.opener.popupsAllowed) {
			popupShell.open();
			return;
		}

		// From here on the listener detaches itself, so later show events on this browser no
		// longer reach it.
		popupBrowser.removeVisibilityWindowListener(this);

		if (owner.url != null) {
			// Pages from the app's origin or API open in a tab that reuses the pop-up's browser.
			// Builder and document links mark the handler blocked and reopen in a fresh tab from
			// the extracted URL.
			if (owner.url.startsWith(BrowserWindow.getInstance().origin)
					|| owner.url.startsWith(BrowserWindow.getInstance().apiUrl)) {
                owner.tab = BrowserWindow.getInstance().openTab(popupBrowser);
				return;
			}
			if (BuilderPage.isBuilderUrl(owner.url)) {
                owner.setBlocked();
                owner.tab = BrowserWindow.getInstance().openBuilderTab(BuilderPage.extractBuilderUrl(owner.url));
				return;
			}
			if (BrowserPage.isDocumentUrl(owner.url)) {
                owner.setBlocked();
                owner.tab = BrowserWindow.getInstance().openDocumentTab(BrowserPage.extractDocumentUrl(owner.url));
				return;
			}
		}

		// A pop-up without an address bar that was not routed above is blocked. The notification's
		// first action opens it in a tab, and its second marks the handler blocked.
		if (!event.addressBar) {
			NotificationPopup
					.show("Pop-up blocked",
							"You can click to <A>open the pop-up</A>.",
							new Runnable() {
								public void run() {
									BrowserWindow.getInstance().openTab(
											popupBrowser);
								}
							}, new Runnable() {
								@Override
								public void run() {
                                    owner.setBlocked();
								}
							});

			return;
		}

        owner.tab = BrowserWindow.getInstance().openTab(popupBrowser);
	}
}
