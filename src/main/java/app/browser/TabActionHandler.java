package app.browser;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The address box of a tab: Enter applies its text (ApplyInputRunnable) once, a newer Enter
 * replacing a pending one. reset() puts the toolbar back to the page shown.
 */
public final class TabActionHandler implements Listener {
	final BrowserTab tab;
	private ScheduledFuture<?> pendingTask;

	TabActionHandler(BrowserTab tab) {
		this.tab = tab;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.type == SWT.DefaultSelection) {
			// The input is applied 50 ms later on the scheduler; another Enter within that time
			// cancels the earlier one.
			setPendingTask(BrowserWindow.getScheduler().schedule(new ApplyInputRunnable(this), 50, TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Synchronized, so cancelling the old task and storing the new one happen as one step.
	 */
	synchronized void setPendingTask(ScheduledFuture<?> task) {
		if (pendingTask != null && task != null) {
			// cancel(false) lets an input that is already being applied finish.
			pendingTask.cancel(false);
		}
		pendingTask = task;
	}

	/** Drops a pending input, enables the toolbar and shows the active page's address (UI thread). */
	public void reset() {
		setPendingTask(null);
		// All toolbar children are enabled, including both text boxes.
		for (Control c : tab.panel.getChildren()) {
			c.setEnabled(true);
		}
		if (!tab.input.isDisposed()) {
			tab.input.setText(tab.rewriteUrl(tab.getActiveBrowser().getUrl()));
		}
	}
}
