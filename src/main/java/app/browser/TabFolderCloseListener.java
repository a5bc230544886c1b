/*
 * Handles clicks on a tab's close button in the main window's folder: it decides whether the tab
 * may close, destroys its page, and then tidies the folder and focus. Only close does any work;
 * the other folder events are ignored.
 */
package app.browser;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;

final class TabFolderCloseListener implements CTabFolder2Listener {

    private MainWindow window;

    TabFolderCloseListener(MainWindow window) {
        this.window = window;
    }

    public void showList(CTabFolderEvent event) {
    }

    public void restore(CTabFolderEvent event) {
    }

    public void minimize(CTabFolderEvent event) {
    }

    public void maximize(CTabFolderEvent event) {
    }

    public void close(CTabFolderEvent event) {
        // The tab whose close button was clicked, selected or not.
        CTabItem item = (CTabItem) event.item;

        // Tabs close without checks while exiting or when they have no control. Otherwise canClose
        // must pass, and destroyTab then destroys the tab.
        event.doit = window.exiting || item.getControl() == null
                ||

                ((BrowserTab) item.getData(BrowserTab.class.getName())).canClose() && destroyTab((BrowserTab) item.getData(BrowserTab.class.getName()));

        if (!event.doit) {
            return;
        }

        // Runs after the folder has removed the item. One remaining item means only New is left,
        // so the start page opens; two items mean one page tab, so the tab bar is hidden. Focus
        // then goes to the active tab's browser if it is not disposed.
        window.shell.getDisplay().asyncExec(new Runnable() {

            public void run() {
                if (window.tabFolder.getItemCount() == 1) {
                    BrowserWindow.getInstance().openStartPage();
                } else if (window.tabFolder.getItemCount() == 2) {
                    window.setTabBarVisible(false);
                }
                BrowserTab activeTab = BrowserWindow.getInstance().getActiveTab();
                if (activeTab != null) {
                    Browser activeBrowser = activeTab.getBrowser();
                    if (!activeBrowser.isDisposed()) {
                        activeBrowser.forceFocus();
                    }
                }
            }
        });
    }

    /**
     * Always returns true, so it can sit in the && chain after canClose and runs only when
     * canClose passes.
     */
    private static boolean destroyTab(BrowserTab tab) {
        tab.destroy();
        return true;
    }
}
