/*
 * Drives the builder tab's embedded browser for BuilderApi. It enables or disables the browser,
 * loads URLs, blanks the page, switches between a browser mode and a server mode, and copies
 * cookies from the tab's cookie API into the browser's own cookie store. Mode switches inject
 * window settings (user agent, cookie jar, cookie use, blacklist) through BrowserInjector inside
 * builderApi.syncExec, then block the caller for two seconds. Loads go through BrowserHelper$3 and
 * BrowserHelper$2, which share activeToken so that a newer load supersedes one still waiting.
 */
package com.syvifen.builder.api.builder;

import java.beans.ConstructorProperties;
import java.net.HttpCookie;

import app.browser.BrowserWindow;
import app.browser.BuilderBrowser;

import jsbridge.BrowserInjector;

import publish.PublishHelper;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserHelper {
    static final Logger logger = LoggerFactory.getLogger(BrowserHelper.class);

    final BuilderApi builderApi;
    /**
     * Records the last requested state at once, while the widget itself is updated later on the
     * browser thread.
     */
    private boolean browserEnabled = true;
    /**
     * Set to true by a browser-mode switch and false by a server-mode switch, but only when the
     * UI-thread runnable gets past its disposed check.
     */
    private boolean browserMode;
    /**
     * Token of the newest load. Only its identity matters: each load compares it by reference.
     */
    Object activeToken;
    /**
     * Starts as BROWSER, so a first switchToBrowserMode returns without doing anything until a
     * server-mode switch has happened.
     */
    private Mode mode = Mode.BROWSER;

    /**
     * Records which switch was requested last, unlike browserMode, which changes only when the UI
     * runnable actually runs.
     */
    enum Mode {
        BROWSER,
        SERVER
    }


    final void setBrowserEnabled(final boolean enabled) {
        this.browserEnabled  = enabled;
        this.builderApi.asyncExecOnBrowser(new Runnable() {

            @Override
            public void run() {
                builderApi.getBrowser().setEnabled(enabled);
            }
        });
    }

    final void loadUrl(String url, boolean refresh) {
        logger.trace("loadUrl(), url: {}, refresh: {}", url, refresh);

        // Returns at once; URL resolution and the load happen later on the browser thread.
        builderApi.asyncExecOnBrowser(new BrowserHelper$3(this, url, refresh));
    }

    final void switchToBrowserMode() {
        if (this.mode == Mode.BROWSER) {
            return;
        }

        logger.trace("switchToBrowserMode(), from {}, active token:- {}", this.mode, this);

        // mode is set before the UI work, so a repeated call returns early even when the runnable
        // stops at a disposed browser.
        this.mode = Mode.BROWSER;

        builderApi.syncExec(new Runnable() {

            @Override
            public void run() {
                if (builderApi.builderTab.getMainBrowser().isDisposed()) {
                    return;
                }
                browserMode = true;
                builderApi.getBuilderTab().getControls().reset();
                // Crawler mode gets a crawler user agent, a separate cookie jar and cookies
                // disabled; otherwise a desktop user agent, the shared jar and cookies enabled.
                if (builderApi.isCrawlerMode()) {
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.ua="+BrowserWindow.getSerializer().quote("Mozilla/5.0 (compatible; Googlebot/2.1; +http://crawler.example)"));
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.seperateCookieJar=true;window.disableCookies=true;");
                } else {
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.ua="+BrowserWindow.getSerializer().quote("Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0"));
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.seperateCookieJar=false;window.disableCookies=false;");
                }


                builderApi.getBuilderTab().setBrowserMode(true);
                // The blacklist is turned off here, while server mode turns it on unless it is in
                // simple mode, which leaves it as it is.
                BrowserInjector.executeScript(builderApi.getBrowser(), "window.blacklistEnabled = "+(false));
            }
        });
        // Runs on the calling thread after syncExec has returned, so each switch that gets this
        // far costs at least two seconds.
        pause();
    }

    final void switchToServerMode(final boolean loginPage, boolean force) {
        // force lets a call that is already in server mode apply the settings again, for example
        // with a different loginPage value.
        if ((this.mode == Mode.SERVER) && (!force)) {
            return;
        }

        logger.trace("switchToServerMode()");
        this.mode = Mode.SERVER;

        builderApi.syncExec(new Runnable() {

            @Override
            public void run() {
                if (builderApi.builderTab.getMainBrowser().isDisposed()) {
                    return;
                }
                browserMode = false;
                // Simple mode applies the desktop user agent and shared, enabled cookies, and
                // leaves the blacklist as it is.
                if (builderApi.isSimpleMode()) {
                    builderApi.getBuilderTab().setBrowserMode(true);
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.ua="+BrowserWindow.getSerializer().quote("Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0"));
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.seperateCookieJar=false;window.disableCookies=false");
                } else {
                    BrowserInjector.executeScript(builderApi.getBrowser(), "window.blacklistEnabled = "+(true));

                    // On a login page the flag is true unless the last compilation output exists
                    // and its configuration disables javascript for login. On other pages it is
                    // the negation of isJavascriptDisabled.
                    builderApi.getBuilderTab().setBrowserMode(loginPage ?
                                    !((builderApi.lastCompilationOutput != null) && (builderApi.lastCompilationOutput.uncompiledConfiguration.isJavascriptDisabledForLogin())) :
                                    (!builderApi.isJavascriptDisabled()));

                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.ua="+BrowserWindow.getSerializer().quote((builderApi.isCrawlerMode()) ?
                                            "Mozilla/5.0 (compatible; Googlebot/2.1)" :
                                            "Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0"
                                    )
                    );

                    // A separate cookie jar is used for login pages, for configurations without a login
                    // and outside extractor mode; cookies are disabled only in crawler mode.
                    BrowserInjector.executeScript(builderApi.builderTab.getMainBrowser(), "window.seperateCookieJar="+((loginPage) ||
                            (!PublishHelper.requiresLogin(builderApi.getUncompiledConfiguration())) ||
                            (!builderApi.isExtractorMode()))+";window.disableCookies="+(builderApi.isCrawlerMode()));
                }
            }
        });
        pause();
    }

    @SneakyThrows
    private static void pause() {
        Thread.sleep(2000L);
    }

    public void aboutBlank() {
        // syncExec waits only until setUrl has returned on the UI thread, not until the blank page
        // has loaded.
        builderApi.syncExec(new Runnable() {

            @Override
            public void run() {
                logger.trace("aboutBlank()");
                builderApi.getBrowser().setUrl("about:blank");
            }
        });
    }

    public void copyCookiesFromCookieApiToXul() {
        // Builds one script of cookieMgr.add calls from every cookie in the tab's cookie API, then
        // runs it as a global script on the UI thread.
        final StringBuilder sb = new StringBuilder();

        sb.append(
                "var cookieMgr = Components.classes[\"@mozilla.org/cookiemanager;1\"]" +
                        ".getService(Components.interfaces.nsICookieManager2);\n");

        BuilderBrowser builderBrowser = builderApi.getBuilderTab();
        for (HttpCookie cookie : builderBrowser.cookies.getCookieManager()
                .getCookieStore()
                .getCookies()) {
            // The expiry is in seconds: the current time in seconds plus max-age. For example, at
            // 1,000,000 s with a max-age of 3600 the expiry is 1,003,600. A negative max-age sets
            // the session argument just before it to true.
            long now = System.currentTimeMillis();
            sb.append("cookieMgr.add(")
                    .append(BrowserWindow.getSerializer().quote(cookie.getDomain())).append(",")
                    .append(BrowserWindow.getSerializer().quote(cookie.getPath())).append(",")
                    .append(BrowserWindow.getSerializer().quote(cookie.getName())).append(",")
                    .append(BrowserWindow.getSerializer().quote(cookie.getValue())).append(",")
                    .append(BrowserWindow.getSerializer().quote(cookie.getSecure())).append(",")
                    .append(BrowserWindow.getSerializer().quote(cookie.isHttpOnly())).append(",")
                    .append(BrowserWindow.getSerializer().quote(cookie.getMaxAge() < 0)).append(",")
                    .append(BrowserWindow.getSerializer().quote(now / 1000 + cookie.getMaxAge()))
                    .append(");\n");
        }
        final String source = sb.toString();
        // The script is assembled on the calling thread, and only its execution is moved onto the
        // UI thread.
        builderApi.syncExec(new Runnable() {

            @Override
            public void run() {
                BrowserInjector.evaluateGlobalScript(source);
            }
        });
    }

    public boolean isBrowserEnabled() {
        return this.browserEnabled;
    }

    public boolean isBrowserMode() {
        return this.browserMode;
    }

    @ConstructorProperties({"api"})
    public BrowserHelper(BuilderApi builderApi) {
        this.builderApi = builderApi;
    }
}
