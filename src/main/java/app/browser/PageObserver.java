/*
 * Completes startup on the display thread once the control page has loaded. It installs two
 * display-wide filters, runs the bundled observe.js in the control browser, opens the main window
 * at homeUrl and starts the event pump thread. Setting window.tabs here is what makes the
 * StartupTask timeout and NavigationListener treat contact as made.
 */
package app.browser;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class PageObserver implements Runnable {
	private NavigationListener listener;

	PageObserver(NavigationListener listener) {
		this.listener = listener;
	}

	@SneakyThrows
	public final void run() {

		listener.startup.window.display.addFilter(SWT.Traverse, new Listener() {
			public final void handleEvent(Event event) {
				// Tab traversal is blocked in every shell unless the active shell holds data under
				// ALLOW_TRAVERSE; with no active shell it is always blocked.
				if (Display.getDefault().getActiveShell() == null
						|| Display.getDefault().getActiveShell().getData("ALLOW_TRAVERSE") == null) {
					if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
						event.doit = false;
					}
				}
			}
		});
		// intercept application keyboard shortcuts
		listener.startup.window.display.addFilter(SWT.KeyDown, new Listener() {
			public final void handleEvent(final Event event) {
				listener.startup.window.handleKeyEvent(event);
			}
		});

		final String script = Resources.toString(
				getClass().getClassLoader().getResource("observe.js"), Charsets.UTF_8);
		listener.startup.window.controlBrowser.execute(script);

		listener.startup.window.tabs = new MainWindow();
		listener.startup.window.tabs.open(listener.startup.window.homeUrl);

		// start eventpump
		final Thread t = new Thread(new EventPump(listener.startup.window), "OpenDoc");
		t.setDaemon(true);
		t.start();

	}
}
