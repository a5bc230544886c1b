/*
 * Renames the About and Quit entries of the platform's system menu after the application and
 * attaches handlers to About, Preferences and Quit. Where SWT gives no system menu, the call does
 * nothing.
 */
package com.norlanix.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the macOS application menu (About, Preferences, Quit) through SWT's system menu. Other
 * systems have no system menu, and nothing is hooked there.
 */
public class CocoaUIEnhancer {

    /** Objective-C selectors of the About and Preferences items (see ActionProc). */
    static long sel_aboutMenuItemSelected_;
    static long sel_preferencesMenuItemSelected_;

    final String appName;

    public CocoaUIEnhancer(String appName) {
        this.appName = appName;
    }

    /**
     * Call once per display: each call adds another listener to the items, so repeated calls would
     * run each action once per call.
     */
    public void hookApplicationMenu(Display display, final Listener quitListener, final Runnable aboutAction,
            final Runnable preferencesAction) {
        final Menu systemMenu = display.getSystemMenu();
        if (systemMenu == null) {
            return;
        }
        // Items with any other ID are left as they are.
        for (MenuItem item : systemMenu.getItems()) {
            switch (item.getID()) {
            case SWT.ID_ABOUT:
                item.setText("About " + appName);
                item.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        aboutAction.run();
                    }
                });
                break;
            case SWT.ID_PREFERENCES:
                // Preferences keeps its system title, and only a listener is added to it.
                item.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        preferencesAction.run();
                    }
                });
                break;
            case SWT.ID_QUIT:
                item.setText("Quit " + appName);
                item.addListener(SWT.Selection, quitListener);
                break;
            default:
                break;
            }
        }
    }
}
