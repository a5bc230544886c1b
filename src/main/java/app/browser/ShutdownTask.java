/*
 * Disposes the display and stops the UI. stop is registered to run during disposal and is called
 * again in finally, so it runs even when dispose throws.
 */
package app.browser;

import com.syvifen.builder.bootstrap.ui.SwtUI;

final class ShutdownTask implements Runnable {

	private BrowserWindow window;

	ShutdownTask(final BrowserWindow window) {
		this.window = window;
	}

	public final void run() {
		try {
			window.display.disposeExec(new Runnable() {
				public final void run() {
					SwtUI.getInstance().stop();
				}
			});
			window.display.dispose();
		} finally {
			SwtUI.getInstance().stop();
		}
	}
}
