/*
 * Gives a dialog's browser two actions, closing its own shell and forwarding a message to a parent
 * browser, each queued with asyncExec so it runs later on the SWT display thread.
 */
package com.syvifen.builder.api.dialog;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.eclipse.swt.browser.Browser;

import json.JsonMapper;

@RequiredArgsConstructor
public class DialogApi {
    @Getter
    private final JsonMapper jsonUtils = new JsonMapper();

    @Getter
    private final Browser browser;
    private final Browser parentBrowser;

    /**
     * Returns at once; the shell closes only when the display thread runs the task.
     */
    public void close() {
        browser.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                browser.getShell().close();
            }
        });
    }

    /**
     * Runs postMessage(json(message), json(origin)) as script in the parent browser.
     */
    public void message(Object message, String origin) {
        browser.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // both values go through the Object overload of the JSON serializer
                parentBrowser.execute(
                        "postMessage(" +
                                jsonUtils.toJson(message) + ", " +
                                jsonUtils.toJson(origin) +
                                ");"
                );
            }
        });
    }
}
