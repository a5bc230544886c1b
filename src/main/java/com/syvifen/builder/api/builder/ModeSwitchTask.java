/*
 * Switches the builder into capturing for a URL and runs as a single task passed to syncExec. It
 * first sets multi-request mode and the browser's enabled state from the configuration. In crawler
 * or extractor mode it loads the URL. Otherwise it either schedules a capture of the current page
 * or, in one connector-mode case, disables the tab controls and issues a load with a null URL. In
 * each branch the capturing flag is set by a task posted with asyncExecOnBrowser after the load or
 * schedule request.
 */
package com.syvifen.builder.api.builder;

import publish.PublishHelper;

final class ModeSwitchTask implements Runnable {
    private final String url;
    final CapturingHelper helper;

    ModeSwitchTask(CapturingHelper capturingHelper, String url) {
        this.helper = capturingHelper;
        this.url = url;
    }

    @Override
    public final void run() {
        // This is true only when a configuration exists and it defines a multi request. The same
        // value also enables or disables the browser widget.
        boolean multiRequest =
                helper.api.getUncompiledConfiguration() != null && helper.api.getUncompiledConfiguration().getMultiRequest() != null;
        helper.api.getBuilderTab().setMultiRequestMode(multiRequest);
        helper.api.getBrowser().setEnabled(multiRequest);
        // In these modes the given URL is loaded, and any capture happens later through page-load
        // handling rather than being scheduled here.
        if (helper.api.isCrawlerMode() || helper.api.isExtractorMode()) {
            boolean keepSession =
                    PublishHelper.requiresLogin(helper.api.getUncompiledConfiguration()) && helper.api.isExtractorMode();
            // The second argument is true unless the configuration requires a login and the
            // builder is in extractor mode.
            helper.api.getBrowserHelper().loadUrl(url, !keepSession);
            helper.api.asyncExecOnBrowser(new Runnable() {
                @Override
                public final void run() {
                    helper.capturing = true;
                }
            });
        } else {
            // The capture is scheduled directly unless all three hold: connector mode,
            // results-page JavaScript disabled, and JavaScript currently enabled. For example, a
            // connector with results-page JavaScript disabled while JavaScript is on takes the
            // else branch.
            if (!helper.api.isConnectorMode() || !helper.api.isResultsPageJavascriptDisabled() || helper.api.isResultsPageJavascriptDisabled() == helper.api.isJavascriptDisabled()) {
                helper.api.asyncExecOnBrowser(new Runnable() {
                    @Override
                    public final void run() {
                        helper.capturing = true;
                    }
                });
                helper.scheduleCapture();
            } else {
                helper.api.asyncExecOnBrowser(new Runnable() {
                    private ModeSwitchTask task = ModeSwitchTask.this;

                    @Override
                    public final void run() {
                        task.helper.api.getBuilderTab().setControlsEnabled(false);
                        // Unlike the crawler branch, this passes a null URL and false. Capturing
                        // is only switched on by a task posted after this call.
                        task.helper.api.getBrowserHelper().loadUrl(null, false);
                        task.helper.api.asyncExecOnBrowser(new Runnable() {
                            @Override
                            public final void run() {
                                task.helper.capturing = true;
                            }
                        });
                    }
                });
            }
        }
    }
}
