/*
 * Second step of IOApi.write. Given the path chosen in the save dialog, it builds an XPCOM script
 * that writes, as UTF-8, the string held in a named window variable to that file, then passes a
 * callback held in another window variable to the copy. The script runs in the tab's browser on
 * the display thread, and the returned future carries the browser's execute result. The path and
 * both variable names are quoted through the window's serializer before being spliced into the
 * script.
 */
package com.syvifen.builder.api.browser;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

import app.browser.BrowserWindow;

final class IOApi$7
    implements AsyncFunction<String, Boolean>
{

    private ListenableFuture<Boolean> writeFile(final String path)
    {
        // A null path means the dialog was cancelled; nothing is written and the answer is false.
        if (path == null)
        {
            return Futures.immediateFuture(false);
        }
        try
        {
            // NetUtil.asyncCopy is asynchronous, so execute returns once the copy has started;
            // completion is reported only through the callback variable, not through this future.
            String function = 
                "Components.utils.import('resource://gre/modules/NetUtil.jsm');"+
                "Components.utils.import('resource://gre/modules/FileUtils.jsm');"+
                "var file = Components.classes['@mozilla.org/file/local;1']"+
                ".createInstance(Components.interfaces.nsILocalFile);"+
                "file.initWithPath("+BrowserWindow.getSerializer().quote(path)+");"+
                "var ostream = FileUtils.openSafeFileOutputStream(file);"+
                "var converter = Components.classes['@mozilla.org/intl/scriptableunicodeconverter']"+
                ".createInstance(Components.interfaces.nsIScriptableUnicodeConverter);"+
                "converter.charset = 'UTF-8';"+
                "var istream = converter.convertToInputStream(window["+BrowserWindow.getSerializer()
                .quote(this.contentVariable)+"]);"+
                "NetUtil.asyncCopy(istream, ostream, window["+BrowserWindow.getSerializer()
                .quote(this.callbackVariable)+"]);";
            // Browser calls have to run on the display thread, so the script is handed to
            // callOnDisplay and that future is returned as it is.
            return BrowserWindow.callOnDisplay(new Callable<Boolean>()
            {

                public final Boolean call()
                {
                    return api.browserTab.getBrowser().execute(function);
                }
            });
        }
        catch(Exception e)
        {
            IOApi.logger.error("Error", e);
        }
        return null;
    }

    /**
     * Futures.transform calls this once the dialog future has completed, passing the chosen path.
     */
    public final ListenableFuture<Boolean> apply(String path)
    {
        return writeFile(path);
    }

    private IOApi api;
    /**
     * These hold names of window properties rather than values, so the content and callback are
     * looked up in the page when the script runs.
     */
    private final String contentVariable;
    private final String callbackVariable;

    IOApi$7(IOApi api, String contentVariable, String callbackVariable)
    {
        this.api = api;
        this.contentVariable = contentVariable;
        this.callbackVariable = callbackVariable;
    }
}
