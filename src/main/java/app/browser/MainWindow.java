/*
 * Creates the main shell with a tab folder whose last tab, labelled New, acts as a button:
 * selecting it opens the home URL given to open once, and the start page after that. addLoadingTab
 * inserts page tabs before that last item. open must run first, because it sets the display, shell
 * and tabFolder fields read by the other methods and the listeners. confirmExit asks the user,
 * hides every shell, sets the exiting flag so tab listeners stand down, destroys each tab and then
 * stops the UI loop. On macOS open also enables native full screen and hooks the application menu.
 */
package app.browser;

import com.google.common.collect.Lists;
import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.utils.SWTUtils;
import com.syvifen.builder.bootstrap.utils.UnknownOSException;
import com.norlanix.ui.CocoaUIEnhancer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class MainWindow {
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

    /**
     * Colors are created with a null device, so SWT uses the default display. They are static and
     * shared by every window.
     */
    private static final Color darkGray = new Color(null, 165, 165, 165);
    private static final Color lightGray = new Color(null, 206, 206, 206);

    private static final Color white = new Color(null, 255, 255, 255);
    private static final Color textGray = new Color(null, 120, 120, 120);

    static final Color tabSelectedColor = new Color(null, 231, 231, 231);

    static {
        // allocated but never stored
        new Color(null, 120, 120, 120);
    }

    static final Color tabSelectionEnd = new Color(null, 231, 231, 231);

    CTabFolder tabFolder;
    Display display;
    Shell shell;
    private String homeUrl;
    /**
     * Set by confirmExit once the user agrees. The selection listener returns early and the close
     * listener skips its checks while it is true.
     */
    boolean exiting;

    @SuppressWarnings("ConstantConditions")
    public final void open(final String homeUrl) {
        this.homeUrl = homeUrl;
        this.display = SwtUI.run().getDisplay();
        this.shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.NO_REDRAW_RESIZE);
        shell.setMinimumSize(1100, 750);
        // Window icons at four sizes are installed on every system except macOS.
        if (!Platform.OS_MACOSX.equals(Platform.getOS())) {
            ArrayList<Image> shellImages = Lists.newArrayList();
            shellImages.add(new Image(null, BrowserWindow.class.getClassLoader().getResourceAsStream("icons/shell16.png")));
            shellImages.add(new Image(null, BrowserWindow.class.getClassLoader().getResourceAsStream("icons/shell32.png")));
            shellImages.add(new Image(null, BrowserWindow.class.getClassLoader().getResourceAsStream("icons/shell48.png")));
            shellImages.add(new Image(null, BrowserWindow.class.getClassLoader().getResourceAsStream("icons/shell256.png")));
            shell.setImages(shellImages.toArray(new Image[4]));
        }
        shell.setText("Acme Studio");

        final FillLayout shellLayout = new FillLayout();
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        shell.setLayout(shellLayout);
        shell.setBackground(darkGray);

        tabFolder = new CTabFolder(shell, SWT.BORDER);
        tabFolder.setUnselectedCloseVisible(false);
        tabFolder.setSimple(false);
        tabFolder.setMaximizeVisible(false);
        tabFolder.setMinimizeVisible(false);
        tabFolder.setMRUVisible(false);

        tabFolder.setForeground(textGray);
        // A vertical gradient from darkGray to lightGray, with the last color reached at 100%.
        tabFolder.setBackground(new Color[] { darkGray, lightGray }, new int[] { 100 }, true);
        tabFolder.setSelectionBackground(new Color[] { white, tabSelectionEnd }, new int[] { 100 }, true);
        tabFolder.marginWidth = -2;
        tabFolder.marginHeight = -2;
        tabFolder.setFont(BrowserWindow.getFont(8));

        // Created first, and every page tab is inserted before it, so New stays the last item.
        final CTabItem newTabItem = new CTabItem(tabFolder, SWT.NONE);
        newTabItem.setText("New");

        tabFolder.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (exiting) {
                    return;
                }
                CTabItem tabItem = (CTabItem) event.item;
                CTabFolder tabFolder = tabItem.getParent();
                // Only selecting the last item, New, does anything; selections of other tabs pass
                // through.
                int index = Arrays.asList(tabFolder.getItems()).indexOf(tabItem);
                if (index == tabItem.getParent().getItemCount() - 1) {
                    // The home URL is used once and cleared before opening, so later clicks on New
                    // open the start page.
                    if (MainWindow.this.homeUrl == null || MainWindow.this.homeUrl.isEmpty()) {
                        BrowserWindow.getInstance().openStartPage();
                    } else {
                        final String home = MainWindow.this.homeUrl;
                        MainWindow.this.homeUrl = null;
                        BrowserWindow.getInstance().openUrl(home);
                    }
                    return;
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
            }
        });

        tabFolder.addCTabFolder2Listener(new TabFolderCloseListener(this));

        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Vetoes the close unless the user confirms.
                event.doit = confirmExit();
            }
        });

        if (SWTUtils.getOs() == Constants.OS.OSX) {
            try {
                enableFullScreen();

                // The About item opens the shared window's origin, and Preferences opens the start
                // page.
                Runnable aboutAction = new Runnable() {
                    public void run() {
                        final BrowserWindow self = BrowserWindow.getInstance();
                        self.openUrl(self.origin);
                    }
                };
                Runnable preferencesAction = new Runnable() {
                    public void run() {
                        BrowserWindow.getInstance().openStartPage();
                    }
                };

                CocoaUIEnhancer enhancer = new CocoaUIEnhancer("Acme Studio");
                // The quit menu item gets a ShellCloseListener, which vetoes the immediate close
                // and calls confirmExit on a later UI pass.
                enhancer.hookApplicationMenu(display, new ShellCloseListener(this), aboutAction, preferencesAction);

                tabFolder.getShell().addShellListener(new ShellListener() {
                    public void shellIconified(ShellEvent event) {
                    }

                    public void shellDeiconified(ShellEvent event) {
                        // Restoring the window from the dock refreshes the active tab.
                        BrowserWindow.getInstance().getActiveTab().refresh();
                    }

                    public void shellDeactivated(ShellEvent event) {
                    }

                    public void shellClosed(ShellEvent event) {
                    }

                    public void shellActivated(ShellEvent event) {
                    }
                });
            } catch (UnknownOSException e) {
                throw e;
            }
        }

        // Only Windows and macOS open the start page here; on other systems nothing opens at this
        // point.
        if (SWTUtils.getOs() == Constants.OS.WINDOWS || SWTUtils.getOs() == Constants.OS.OSX) {
            BrowserWindow.getInstance().openStartPage();
        }

        // pack sizes the shell to its preferred size, no smaller than 1100x750, before centering.
        // Opening and maximizing wait until the UI loop runs the posted task.
        shell.pack();

        SWTUtils.centerOnMonitor(shell);

        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                shell.open();
                shell.setMaximized(true);
            }
        });
    }

    public final void setTabBarVisible(boolean visible) {
        // A tab height of 0 hides the tab bar, and -1 restores the default height.
        tabFolder.setTabHeight(visible ? -1 : 0);
    }

    @SneakyThrows
    private void enableFullScreen() {
        // Uses reflection into SWT's Cocoa classes to read the shell's NSView, get its NSWindow
        // and call setCollectionBehavior. @SneakyThrows makes the reflective exceptions unchecked,
        // and a null view leaves the window as it is.
        Field viewField = Control.class.getDeclaredField("view");

        Object view = viewField.get(shell);

        if (view == null)
            return;

        Class<?> nsView = Class.forName("org.eclipse.swt.internal.cocoa.NSView");

        Method getWindow = nsView.getDeclaredMethod("window");

        Object window = getWindow.invoke(view);

        Class<?> nsWindow = Class.forName("org.eclipse.swt.internal.cocoa.NSWindow");

        final Method setCollectionBehaviour = nsWindow.getDeclaredMethod("setCollectionBehavior", long.class);

        // NSWindowCollectionBehaviorFullScreenPrimary (1 << 7) lets the window enter native full
        // screen.
        setCollectionBehaviour.invoke(window, 1L << 7);
    }

    public final CTabItem addLoadingTab() {
        // Inserts just before New. With three items (two pages and New) the new tab goes at index
        // 2, and it is selected at once.
        final int position = tabFolder.getItemCount() - 1;
        final CTabItem tabItem = new CTabItem(tabFolder, SWT.CLOSE, position);
        tabItem.setText("Loading...");
        tabItem.getParent().setSelection(tabItem);
        return tabItem;
    }

    @SuppressWarnings("ConstantConditions")
	final boolean confirmExit() {
        // An application-modal OK/Cancel question. Any answer other than OK keeps the application
        // running and returns false.
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);

        messageBox.setMessage("You are about to exit the Data Browser. This will close all your tabs and you will lose any unsaved work. Are you sure you want to exit now?");

        if (messageBox.open() != SWT.OK) {
            return false;
        }

        // first hide everything
        for (Shell shell : Display.getDefault().getShells()) {
            shell.setVisible(false);
        }

        // Set after the shells are hidden and before tabs are destroyed, so listeners fired during
        // teardown already see it.
        exiting = true;

        try {

            for (CTabItem item : tabFolder.getItems()) {
                // Each page tab stores its BrowserTab under the class name. Items without one,
                // such as New, are skipped.
                BrowserTab tab = (BrowserTab) item.getData(BrowserTab.class.getName());
                if (tab != null) {
                    tab.destroy();
                }
            }

            return true;

        } finally {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    SwtUI.getInstance().stop();
                }
            });

        }
    }
}
