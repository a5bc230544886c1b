/*
 * Drives a tab's search box. The first edit builds a borderless pop-up shell holding a
 * one-row-select table. Each edit then restarts a 200 ms timer for a SearchSuggestionTask that
 * fills that table. Enter runs a web search for the trimmed text. Escape, or focus going anywhere
 * but the table or box, hides the pop-up. Down Arrow moves focus into a filled table, and choosing
 * a row opens the page of its BarItem.
 */
package app.browser;

import com.syvifen.builder.swt.data.BarItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * The search box listener of a tab: typing schedules a SearchSuggestionTask (a newer key press
 * replaces a pending one), which fills the suggestion pop-up; Enter searches the web, a chosen row
 * opens its page.
 */
final class BrowserTab$3 implements Listener {
	final BrowserTab tab;
	private Runnable pendingTask;
	private Shell shell;
	private Table table;

	BrowserTab$3(BrowserTab tab) {
		this.tab = tab;
	}

	/** Sets the pending suggestion task (null once it has run). */
	static void setPendingTask(BrowserTab$3 listener, Object task) {
		listener.pendingTask = (Runnable) task;
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.type) {
			case SWT.Modify:
				if (shell == null) {
					createPopup();
				}
				if (pendingTask != null) {
					// A negative delay cancels the timer still waiting, so a burst of key presses
					// leads to only one lookup.
					tab.searchText.getDisplay().timerExec(-1, pendingTask);
				}
				pendingTask = new SearchSuggestionTask(new SearchListenerHolder(this), shell, table);
				tab.searchText.getDisplay().timerExec(200, pendingTask);
				break;
			case SWT.DefaultSelection:
				hide();
				if (!tab.searchText.getText().trim().isEmpty()) {
					tab.navigate(BrowserTab.searchUrl(tab.searchText.getText().trim()));
				}
				break;
			case SWT.KeyDown:
				if (event.keyCode == SWT.ESC) {
					hide();
				} else if (event.keyCode == SWT.ARROW_DOWN && shell != null && shell.isVisible() && table.getItemCount() > 0) {
					table.setSelection(0);
					table.setFocus();
				}
				break;
			case SWT.FocusOut:
				// Deferred so focus has already reached its new control; checking at once would
				// hide the pop-up whenever the user clicks into its table.
				tab.searchText.getDisplay().asyncExec(() -> {
					if (table != null && !table.isDisposed() && !table.isFocusControl() && !tab.searchText.isFocusControl()) {
						hide();
					}
				});
				break;
		}
	}

	private void createPopup() {
		// NO_FOCUS lets typing stay in the search box while the pop-up shows.
		shell = new Shell(tab.searchText.getShell(), SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);
		shell.setLayout(new FillLayout());
		table = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION);
		table.addListener(SWT.DefaultSelection, e -> open());
		table.addListener(SWT.MouseUp, e -> open());
		table.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				hide();
				tab.searchText.setFocus();
			}
		});
		// The pop-up belongs to the window's shell, not the search box, so it must be disposed
		// explicitly along with the box.
		tab.searchText.addListener(SWT.Dispose, e -> shell.dispose());
	}

	private void open() {
		if (table.getSelectionCount() == 0) {
			return;
		}
		final BarItem chosen = (BarItem) table.getSelection()[0].getData();
		hide();
		tab.navigate(chosen.getHref());
	}

	private void hide() {
		if (shell != null && !shell.isDisposed()) {
			shell.setVisible(false);
		}
	}
}
