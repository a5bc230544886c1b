/*
 * Used for the application menu's quit item: it vetoes the immediate close and runs confirmExit on
 * a later UI pass.
 */
package app.browser;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ShellCloseListener implements Listener {

    private MainWindow window;

    ShellCloseListener(MainWindow window) {
        this.window = window;
    }

    public final void handleEvent(Event event) {
        event.doit = false;
        window.display.asyncExec(new Runnable() {

            public void run() {
                window.confirmExit();
            }
        });
    }
}
