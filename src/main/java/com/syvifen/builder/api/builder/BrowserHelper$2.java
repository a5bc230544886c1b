/*
 * Runs a pending load once the builder's browser is blank, but only while its token is still the
 * helper's active token, so a newer load cancels older ones. If the browser shows a real page, it
 * first loads about:blank with history bypassed and content stopped, and a one-shot location
 * listener fires the callback after that navigation. If the browser is already blank or empty, the
 * callback runs at once.
 */
package com.syvifen.builder.api.builder;

import app.browser.LoadFlags;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

final class BrowserHelper$2
    implements Runnable
{

    public final void run()
    {
        // A newer load replaced the token while this was queued. For example, with two quick loads
        // A then B, A's runnable sees B's token here and does nothing.
        if(token != helper.activeToken)
        {
            return;
        }
        String url;
        if(!(url = helper.builderApi.getBrowser().getUrl()).isEmpty() && !url.equals("about:blank"))
        {
            BrowserHelper.logger.warn("sent command to about:blank");
            // once about:blank has loaded, stop the browser and run the callback if still current
            listener = new LocationListener() {

                public final void changing(LocationEvent locationevent)
                {
                }

                public final void changed(LocationEvent locationevent)
                {
                    // The listener removes itself on the first change, so later navigations do not
                    // run the callback again. The token is checked a second time because a newer
                    // load may have started while about:blank was loading.
                    helper.builderApi.getBuilderTab().getActiveBrowser().removeLocationListener(listener);
                    if(token != helper.activeToken)
                    {
                        return;
                    } else
                    {
                        helper.builderApi.getBrowser().stop();
                        callback.run();
                        return;
                    }
                }
            };
            helper.builderApi.getBuilderTab().getActiveBrowser().addLocationListener(listener);
            helper.builderApi.getBuilderTab().loadUrl("about:blank", null, null, LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.value | LoadFlags.LOAD_FLAGS_STOP_CONTENT.value);
        } else
        {
            callback.run();
        }
    }

    private BrowserHelper helper;
    private LocationListener listener;
    private final Object token;
    private final Runnable callback;

    BrowserHelper$2(BrowserHelper helper, Object token, Runnable callback)
    {
        this.helper = helper;
        this.token = token;
        this.callback = callback;
    }
}
