/*
 * Watches the hidden control browser during startup. When it reaches the console page, a
 * PageObserver is scheduled two seconds later to finish startup. Any other address, while the main
 * window is not yet made, counts as failed contact: an error box is shown and a ShutdownTask is
 * queued.
 */
package app.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

final class NavigationListener implements LocationListener {
	StartupTask startup;

	NavigationListener(StartupTask startup) {
		this.startup = startup;
	}

	public final void changing(LocationEvent event) {
	}

	public final void changed(LocationEvent event) {
		synchronized (startup.window) {
			// Once failure has been reported, all later location changes are ignored.
			if (startup.window.contactFailed)
				return;

			if (!event.location.equals("chrome://global/content/console.xul")) {

				synchronized (startup.window) {
					if (startup.window.tabs != null) {
						return;
					}

					startup.window.contactFailed = true;
					final MessageBox mb = new MessageBox(
							new Shell(),
							SWT.APPLICATION_MODAL |
									SWT.ICON_ERROR |
									SWT.OK);
					mb.setMessage("Application could not contact Acme!");
					mb.open();
					startup.window.display.asyncExec(new ShutdownTask(startup.window));

				}
				return;
			}
			startup.window.display.timerExec(2000, new PageObserver(this));
		}
	}
}
