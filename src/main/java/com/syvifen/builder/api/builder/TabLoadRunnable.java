/*
 * Starts a load of the owner's URL in the builder tab: right away on the calling thread, or, when
 * deferred, through a ClearTabRunnable submitted to the BrowserWindow scheduler, which first
 * clears the tab's cookies.
 */
package com.syvifen.builder.api.builder;

import app.browser.BrowserWindow;

final class TabLoadRunnable implements Runnable {
    final BrowserHelper$3 owner;
    private final boolean deferred;

    TabLoadRunnable(BrowserHelper$3 owner, boolean deferred) {
        this.owner = owner;
        this.deferred = deferred;
    }

    @Override
    public void run() {
        if (this.deferred) {
            BrowserWindow.getScheduler().submit(new ClearTabRunnable(this));
        } else {
            this.owner.helper.builderApi.getBuilderTab().loadUrl(this.owner.url, this.owner.query, this.owner.contentType, this.owner.loadFlags);
        }
    }

}
