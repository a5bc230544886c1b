/*
 * Watches navigations of an SWT browser. While JavaScript is disabled and the page is not yet
 * loaded, it vetoes locations that BrowserInjector.hasNoscriptRefresh flags, and for each
 * navigation still allowed it queues a reset of the loaded flag on the display thread.
 */
package com.syvifen.builder.api.builder;

import jsbridge.BrowserInjector;

import org.eclipse.swt.browser.Browser;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LoadStateListener implements LocationListener {
    private static final Logger logger = LoggerFactory.getLogger(LoadStateListener.class);

    private final BuilderApi builderApi;

    LoadStateListener(BuilderApi builderApi) {
        this.builderApi = builderApi;
    }

    @Override
    public final void changing(final LocationEvent event) {
        // Before the page has loaded with scripts disabled, cancel navigations flagged by the filter
        if (this.builderApi.isJavascriptDisabled() && !this.builderApi.isLoaded()) {
            // Setting doit to false cancels the navigation in SWT, and the early return then skips
            // the reset.
            event.doit = !BrowserInjector.hasNoscriptRefresh((Browser) event.widget, event.location);

            if (!event.doit) {
                return;
            }
        }
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // doit is read again when the runnable runs, so a veto put on the same event
                // object by then also skips the reset.
                if (event.doit) {
                    builderApi.setLoaded(false);

                }
            }
        });

    }

    @Override
    public final void changed(LocationEvent event) {

    }

}
