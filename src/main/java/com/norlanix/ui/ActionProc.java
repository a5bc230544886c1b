/*
 * Dispatches a native menu callback by comparing its selector argument with two selector constants
 * from CocoaUIEnhancer and running the matching stored Runnable; id and arg0 are never read.
 */
package com.norlanix.ui;

final class ActionProc {

    private final Runnable preferencesAction;

    private final Runnable aboutAction;

    ActionProc(Runnable preferencesAction, Runnable aboutAction){
        this.preferencesAction = preferencesAction;
        this.aboutAction = aboutAction;
    }

    final int actionProc(int id, int sel, int arg0) {
        // Widens to long, dispatches, and narrows the result back to int.
        return (int)actionProc((long)id, (long)sel, (long)arg0);
    }

    final long actionProc(long id, long sel, long arg0) {
        if(sel == CocoaUIEnhancer.sel_aboutMenuItemSelected_) {
            aboutAction.run();
        } else if(sel == CocoaUIEnhancer.sel_preferencesMenuItemSelected_) {
            preferencesAction.run();
        }
        return 99;
    }
}
