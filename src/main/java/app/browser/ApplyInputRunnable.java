/*
 * Posts to the UI thread a task that applies the tab's input-field text to the tab and then clears
 * the handler's pending task.
 */
package app.browser;

final class ApplyInputRunnable implements Runnable {

    final TabActionHandler handler;

    ApplyInputRunnable(TabActionHandler handler) {
        this.handler = handler;
    }

    public final void run() {
        handler.tab.getDisplay().asyncExec(new Runnable() {

            public final void run() {
                handler.tab.applyInput(handler.tab.input.getText());

                handler.setPendingTask(null);
            }
        });

    }
}
