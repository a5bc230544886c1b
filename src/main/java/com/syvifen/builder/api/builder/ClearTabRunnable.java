/*
 * Clears the builder tab's cookies, then queues on the SWT display thread a reload of the URL,
 * query, content type and load flags held by the owner of the given TabLoadRunnable.
 */
package com.syvifen.builder.api.builder;

import app.browser.BuilderBrowser;

import org.eclipse.swt.widgets.Display;

final class ClearTabRunnable implements Runnable {
    final TabLoadRunnable task;

    ClearTabRunnable(TabLoadRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        BuilderBrowser tab = this.task.owner.helper.builderApi.getBuilderTab();
        tab.cookies.clear();
        // asyncExec only queues the load, so it starts after the cookies are already empty and
        // after run returns.
        Display.getDefault().asyncExec(new Runnable() {
            private ClearTabRunnable clearTab;

            {
                clearTab = ClearTabRunnable.this;
            }

            @Override
            public void run() {
                this.clearTab.task.owner.helper.builderApi.getBuilderTab().loadUrl(this.clearTab.task.owner.url, this.clearTab.task.owner.query,
                        this.clearTab.task.owner.contentType, this.clearTab.task.owner.loadFlags);
            }

        });
    }
}
