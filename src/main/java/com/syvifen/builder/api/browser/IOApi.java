/*
 * Exposes one browser tab's operations to callers: history and bookmark queries, focusing and
 * closing the tab, reading its POST data, opening a dialog, and saving page-held content to a file
 * the user picks. Work that touches SWT widgets goes to the display thread, either fire-and-forget
 * through asyncExec or as a future through BrowserWindow.callOnDisplay. Saving chains two steps: a
 * save dialog on the display thread, then a write to the chosen path on the window's scheduler.
 */
package com.syvifen.builder.api.browser;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.concurrent.Callable;

import app.browser.BrowserTab;
import app.browser.BrowserWindow;

import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOApi {
    static final Logger logger = LoggerFactory.getLogger(IOApi.class);

    final BrowserTab browserTab;

    public ListenableFuture<Map<String, Object>> getHistory(Map<String, Object> params) {
        return BrowserWindow.callOnDisplay(new IOApi$1(this, params));
    }

    public ListenableFuture<Map<String, Object>> getBookmarks(Map<String, Object> params) {
        return BrowserWindow.callOnDisplay(new IOApi$2(this, params));
    }

    public void focus() {
        // Runs later on the UI thread. The disposed check covers an item that went away before the
        // runnable ran, where setSelection would otherwise throw.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                if (!browserTab.getItem().isDisposed()) {
                    browserTab.getFolder().setSelection(browserTab.getItem());
                }
            }
        });
    }

    public void close() {
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                // The closed check keeps a second queued close from acting on a tab that is
                // already closed.
                if (!browserTab.isClosed()) {
                    browserTab.close();
                }
            }
        });
    }

    public ListenableFuture<String> getPostData() {
        return BrowserWindow.callOnDisplay(new Callable<String>() {
            @Override
            public String call() {
                return browserTab.getPostData();
            }
        });
    }

    public void openDialog(String handlerUrl, Integer width, Integer height) {
        browserTab.openDialog(handlerUrl, width, height);
    }

    public ListenableFuture<Boolean> write(String contentVariable, String extension, String callbackVariable) {
        // Resolves to false when the dialog is cancelled, and otherwise to the browser's result of
        // starting the write. The transform step runs on the window's scheduler.
        return Futures.transform(BrowserWindow.callOnDisplay(new IOApi$6(this, extension)),
                new IOApi$7(this, contentVariable, callbackVariable), BrowserWindow.getScheduler());
    }

    @ConstructorProperties({"browserTab"})
    public IOApi(BrowserTab browserTab) {
        this.browserTab = browserTab;
    }
}
