/*
 * Runs forever on the daemon OpenDoc thread that PageObserver starts. It takes each event from the
 * UI's shared queue and opens its text through openUrl, logging any exception and continuing.
 */
package app.browser;

import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Event;

final class EventPump implements Runnable {

	private BrowserWindow window;

	EventPump(final BrowserWindow window) {
		this.window = window;

	}

	public final void run() {
		while (true) {
			try {
				Event e = SwtUI.getInstance().getEventsQueue().poll(Long.MAX_VALUE, TimeUnit.DAYS);
				if (e.text != null) {
					window.openUrl(e.text);
				}
			} catch (Exception e) {
				BrowserWindow.log.warn("Exception", e);
			}
		}

	}
}
