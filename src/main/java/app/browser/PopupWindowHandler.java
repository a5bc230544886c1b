package app.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * One pop-up of a tab's page: a hidden shell with the browser the engine opens the pop-up in, and
 * what became of it (PopupWindowListener decides when the pop-up is about to show).
 */
final class PopupWindowHandler {
	/** The tab the pop-up comes from; its popupsAllowed flag lets pop-ups open in place. */
	final BrowserTab opener;
	/** The tab the pop-up went to. */
	BrowserTab tab;
	boolean blocked;
	/** The pop-up's first address. */
	String url;
	private Shell shell;

	PopupWindowHandler(BrowserTab opener) {
		this.opener = opener;
	}

	void open(WindowEvent event) {
		// A top-level shell that this method never shows; PopupWindowListener decides what happens
		// to it.
		shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());
		final Browser popup = new CustomBrowser(shell, SWT.NONE);
		popup.addLocationListener(LocationListener.changingAdapter(e -> {
			// Keeps the first real address; an initial about:blank is replaced by the next
			// location.
			if (url == null || "about:blank".equals(url)) {
				url = e.location;
			}
		}));
		popup.addVisibilityWindowListener(new PopupWindowListener(this, shell, popup));
		// Setting event.browser makes the engine open the pop-up in this browser.
		event.browser = popup;
	}

	/** The pop-up is not wanted (dismissed, or opened elsewhere): its window goes. */
	void setBlocked() {
		// Set before the shell goes, so the flag holds even when the shell is already disposed.
		blocked = true;
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
	}
}
