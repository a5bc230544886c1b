/*
 * Selects a tab's item in the main folder and fires a Selection event by hand, because
 * setSelection alone notifies no listeners. Builder tabs are refreshed afterwards, and a disposed
 * item is skipped.
 */
package app.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;

final class TabSelector implements Runnable {

    private MainWindow window;
	private final CTabItem item;
	private final BrowserTab tab;

	TabSelector(MainWindow window, CTabItem item, BrowserTab tab) {
		this.window = window;
		this.item = item;
		this.tab = tab;
	}

	public final void run() {
		if (item.isDisposed()) {
			return;
		}
		window.tabFolder.setSelection(item);

		Event event = new Event();
		event.item = item;

		window.tabFolder.notifyListeners(SWT.Selection, event);
		if (tab instanceof BuilderBrowser) {
			tab.refresh();
		}
	}
}
