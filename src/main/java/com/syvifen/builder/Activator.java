/*
 * Starts the builder when its OSGi bundle starts. With a "-crawl" command-line argument, control
 * passes to the crawl launcher and start returns. Otherwise a background thread named "builder"
 * builds the browser window, prepares the embedded browser runtime, scripts and services, opens
 * the SWT display and queues the startup task on it. The start URL comes only from the last
 * command-line argument, and stop does nothing.
 */
package com.syvifen.builder;

import com.syvifen.builder.bootstrap.ui.SwtUI;

import app.browser.BrowserWindow;
import app.browser.StartupTask;
import app.browser.ScriptLoader;
import app.browser.ServiceInit;

import crawl.CrawlLauncher;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
    private static final Logger logger = LoggerFactory.getLogger(Activator.class);

    @Override
    public void start(final BundleContext context) {
        final Version version = context.getBundle().getVersion();
        logger.info("starting builder, version:- "+context.getBundle().getVersion());

        String[] args = Platform.getCommandLineArgs();
        // The flag may be at any position, so "-x -crawl" also selects crawl mode and the rest of
        // start is skipped.
        if ((args.length > 0) && (Arrays.asList(args).contains("-crawl"))) {
            CrawlLauncher.launch(args, context);
            return;
        }



        // The window is built off the bundle's start thread, so start returns at once, and
        // failures here are only logged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    BrowserWindow browserWindow = new BrowserWindow(startupUrl(), version.toString(), context);
                    try {
                        BrowserWindow.configureXulRunner();
                        ScriptLoader.loadScriptAsync();
                        ServiceInit.init();
                        // The display from SwtUI.run is stored on the window before asyncExec
                        // queues the startup task to run later on that display's UI thread.
                        browserWindow.display = SwtUI.run().getDisplay();
                        browserWindow.display.asyncExec(new StartupTask(browserWindow));
                    } catch (Exception ex) {
                        BrowserWindow.log.error("error in builder", ex);
                    }
                } catch (Exception ex) {
                    logger.error("error in builder", ex);
                }
            }
        }, "builder").start();
    }

    @Override
    public void stop(BundleContext context) {

    }

    private static String startupUrl() {
        final String[] args = Platform.getCommandLineArgs();
        if (args.length == 0) {
            return null;
        }
        final String url = args[args.length-1];
        if (url.startsWith("syvifen://") || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return null;
    }
}
