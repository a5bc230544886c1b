package com.syvifen.builder.api.builder;

import app.browser.BrowserWindow;
import app.browser.ViewType;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.RawPage;

import constants.LazyImageAttributes;

import java.beans.ConstructorProperties;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jsbridge.BrowserInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import parsing.DocumentParser;

/**
 * Helper functions related to capturing a {@link RawPage}.
 *
 * @see BuilderApi
 */
public class CapturingHelper {

    private static final Logger logger = LoggerFactory.getLogger(CapturingHelper.class);
    final BuilderApi api;

    RawPage rawPage;
    boolean capturing;
    String pageUrl;
    private ScheduledFuture<?> scheduledCapture;

    /**
     * @param api
     *            the parent api
     */
    @ConstructorProperties("api")
    public CapturingHelper(BuilderApi api) {
        this.api = api;
    }

    /**
     * If a capture is scheduled, cancel it.
     */
    final void cancelScheduledCapture() {
        if (scheduledCapture != null) {
            scheduledCapture.cancel(true);
            scheduledCapture = null;
        }
    }

    /**
     * Turns capturing on: loadUrl is what the browser loads (the API proxy in API mode), url the
     * page's own address, kept as the captured page's URL in API mode.
     */
    final void enable(String loadUrl, String url) {
        pageUrl = url;
        // ModeSwitchTask touches the browser widget, so it runs on the UI thread.
        api.syncExec(new ModeSwitchTask(this, loadUrl));
    }

    final void disable() {
        capturing = false;
        cancelScheduledCapture();
        api.getHighlightingHelper().onCapturingOff();
    }

    /** A page finished loading while capturing: capture it (again) after the usual delay. */
    final void onPageLoaded() {
        cancelScheduledCapture();
        scheduleCapture();
    }

    final void scheduleCapture() {
        api.getBrowserHelper().setBrowserEnabled(false);
        // Schedules the page capture after a delay of 1 second when JavaScript is disabled and 5
        // seconds otherwise. Browser input is turned off first and is turned back on in the
        // callback, whether the capture succeeds or fails.
        scheduledCapture = BrowserWindow.getScheduler().schedule(new Runnable() {
            @Override
            public final void run() {
                // The handle is cleared before running, so a later cancelScheduledCapture does not
                // cancel a capture that has already started.
                scheduledCapture = null;
                // The capturing flag is read when the delay expires, not when the capture is
                // scheduled. A mode switch that clears it in the meantime turns this run into a
                // no-op.
                if (capturing) {
                    api.asyncExecOnBrowser(new Runnable() {
                        @Override
                        public final void run() {
                            api.getBrowser().stop();
                        }
                    });

                    // The busy cursor is set here, but nothing in this class clears it.
                    api.getBuilderTab().getCursorState().setBusy(true);

                    api.executeBrowserScript(api.getBrowserFunction("window.syvifen_setLazyImageAttributes("
                            + BrowserWindow.getSerializer().serialize(LazyImageAttributes.ATTRIBUTE_NAMES) + ");"));

                    // If JavaScript is disabled, make lazily loaded images surface.
                    if (api.isJavascriptDisabled()) {
                        LazyImages.surfaceLazyImages(api.getBrowser());
                    }

                    // The capture runs on the display thread via callOnDisplay. The callback runs
                    // on the browser scheduler afterwards, so rawPage is written on one thread and
                    // read on another.
                    Futures.addCallback(BrowserWindow.callOnDisplay(new Callable<Boolean>() {

                        private Boolean capture() {

                            try {
                                // turn on capturing in the page
                                api.executeBrowserScript(api.getBrowserFunction("syvifen_captureOn")
                                        + "(\"" + api.getUncompiledConfiguration().getMappingMode() + "\")");

                                // capture page
                                final String xhtml = (String) BrowserInjector.evaluateScript(api.getBrowser(), "(function() {"
                                        + "return " + api.getBrowserFunction("syvifen_outerXHTML")
                                        + "(document.documentElement).replace(/<script>.*?<\\/script>/, '');" + "})();");

                                // In API mode the URL comes from pageUrl, not from the tab. pageUrl
                                // must be set before the capture fires, or the RawPage gets a null
                                // URL.
                                final String url =
                                        !api.isApi() ? api.getBuilderTab().getCurrentUrl() : pageUrl;
                                final Document document =
                                        DocumentParser.parse(xhtml, api.getUncompiledConfiguration()
                                                .isJavascriptDisabled());
                                rawPage = new RawPage(url, xhtml, document);

                                api.getHighlightingHelper().updateHighlights();

                                return true;
                            } catch (Exception e) {
                                CapturingHelper.logger.error("ERROR", e);
                                // The exception is rethrown after logging, so the future fails and
                                // onFailure logs it a second time. rawPage then keeps its previous
                                // value.
                                throw e;
                            }
                        }

                        @Override
                        public final Boolean call() {
                            return this.capture();
                        }
                    }), new FutureCallback<Object>() {

                        @Override
                        public final void onFailure(Throwable t) {
                            CapturingHelper.logger.error("ERROR", t);
                            api.getBrowserHelper().setBrowserEnabled(true);
                        }

                        @Override
                        public final void onSuccess(Object result) {
                            // Capturing may have been turned off while the page was being
                            // captured. In that case the results are dropped and the browser stays
                            // disabled.
                            if (!capturing) {
                                return;
                            }
                            // Update results
                            try {
                                api.refreshExtraction();

                                api.sendResultsToWizard();

                                api.getHighlightingHelper().setLocked(false);
                                api.getHighlightingHelper().updateHighlights();

                                // Remove old table and inject into the page
                                api.getTableHelper().reset();

                                api.injectIntoTable();
                            } catch (Throwable t) {
                                CapturingHelper.logger.error("ERROR", t);
                            } finally {
                                // The nested finally blocks make sure the wizard is sent
                                // initCapture even if re-enabling the browser throws. Note that
                                // rawPage.getUrl() throws if the URL was null.
                                try {
                                    api.getBrowserHelper().setBrowserEnabled(true);
                                } catch (Throwable t) {
                                    CapturingHelper.logger.error("ERROR", t);
                                } finally {
                                    api.message(
                                            ViewType.WIZARD,
                                            new com.syvifen.builder.api.builder.data.Message("initCapture",
                                                    ImmutableMap.of(
                                                            "url",
                                                            rawPage.getUrl().toString(),
                                                            "xhtml", rawPage.getContent())));
                                }
                            }
                        }
                    }, BrowserWindow.getScheduler());
                }
            }
        }, api.isJavascriptDisabled() ? 1 : 5, TimeUnit.SECONDS);
    }

    public RawPage getRawPage() {
        return rawPage;
    }
}
