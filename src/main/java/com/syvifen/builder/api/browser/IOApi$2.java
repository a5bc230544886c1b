package com.syvifen.builder.api.browser;

import java.util.Map;
import java.util.concurrent.Callable;

import app.browser.BrowserWindow;

import jsbridge.BrowserInjector;

/**
 * The bookmarks matching params, from the history script (history.js) of the control browser:
 * window.getBookmarks(params) gives an object such as {items: [{href, title}, ...]}. Runs on the UI
 * thread; null when the script gives nothing.
 */
final class IOApi$2
    implements Callable<Map<String, Object>>
{

    /**
     * Must run on the UI thread because it evaluates a script in the control browser. The warning
     * is suppressed because fromJson gives a raw Map.
     */
    @SuppressWarnings("unchecked")
    public final Map<String, Object> call()
    {
        // The params are serialized into the script text as its argument. JSON.stringify makes the
        // result a string, which the next line casts.
        Object json = BrowserInjector.evaluateScript(BrowserWindow.getInstance().controlBrowser,
                "(function(){ return JSON.stringify(window.getBookmarks(" + BrowserWindow.getSerializer().serialize(params) + ")); })();");
        return json == null ? null : BrowserWindow.getSerializer().fromJson((String) json, Map.class);
    }

    private IOApi api;
    private final Map<String, Object> params;

    IOApi$2(IOApi api, Map<String, Object> params)
    {
        this.api = api;
        this.params = params;
    }
}
