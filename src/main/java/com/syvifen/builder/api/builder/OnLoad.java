/*
 * Reacts to a page load in the builder browser by preparing the page and the builder's modes for
 * it. run queues its work on the browser thread, tags the window with monitoredWindowId, locks and
 * resets highlighting and tells the wizard view about the load. In crawler mode it may follow the
 * page's canonical link instead. It then hands the page to capturing or records a page-load
 * action, and after the disposed check it schedules playback two seconds later.
 */
package com.syvifen.builder.api.builder;

import com.google.common.util.concurrent.Callables;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.scraper.data.BrowserAction;

import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserWindow;
import app.browser.LoadFlags;
import app.browser.ViewType;

import jsbridge.BrowserInjector;

import com.syvifen.builder.api.builder.data.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnLoad {

    static final Logger logger = LoggerFactory.getLogger(OnLoad.class);
    final BuilderApi api;
    /**
     * Window id recorded on the first run and reinjected into every later page.
     */
    Integer monitoredWindowId;

    public void run(final String url, final String description) {

        api.focusBrowser();

        api.asyncExecOnBrowser(new Runnable() {

            @Override
            public void run() {
                // A disposed browser ends the run before the try block, so no delayed playback is
                // scheduled.
                if (api.getBrowser().isDisposed()) {
                    return;
                }

                // NB set window.monitoredWindowId
                if (monitoredWindowId == null) {
                    // The first run stores the id and runs the assignment now, and also adds it to
                    // the tab's startup scripts.
                    monitoredWindowId = api.getBuilderTab().getWindowId();

                    String script = "window.monitoredWindowId=" + api.getBuilderTab().getWindowId();
                    BrowserInjector.executeScript(api.getBuilderTab().getTabBrowser(), script);

                    api.getBuilderTab().getStartupScripts().add(Callables.returning(script));
                } else {
                    BrowserInjector.executeScript(api.getBuilderTab().getTabBrowser(), "window.monitoredWindowId=" + monitoredWindowId);
                }

                try {
                    // Highlighting stays locked from here until setLocked(false) is called, so the
                    // new page shows no stale highlights.
                    api.getHighlightingHelper().setLocked(true);

                    api.getHighlightingHelper().reset();

                    api.message(ViewType.WIZARD, new Message("load", url));

                    /*******************************************************
                     * Crawler mode: follow the page's canonical URL and rewrite #! links
                     */
                    if (api.isCrawlerMode()) {
                        String startReferrer = (String) BrowserInjector.evaluateScript(api.getBrowser(), "(function(){ return document.referrer;})();");
                        // Reads the href of the first link with rel canonical, or an empty string.
                        // A "#!" fragment is rewritten into an _escaped_fragment_ query parameter,
                        // e.g. "page#!a&b" becomes "page?_escaped_fragment_=a%26b"; an existing
                        // query gets "&" instead of "?".
                        String location = (String) BrowserInjector.evaluateScript(api.getBrowser(), "(function(){var x; try { var links = document.getElementsByTagName('link');  for (var i = 0, l; l = links[i]; i++) {  if (l.getAttribute('rel') == 'canonical') {  x = l.getAttribute('href');  break;  } }  } catch ( e ) { } if ( ! x )  x = ''; return x.replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='+match.replace(/&/g,'%26'); })})();");
                        // The canonical target is followed only if it is non-empty and differs
                        // from both the loaded URL and the referrer, so a page does not reload
                        // itself or bounce back to where it came from.
                        if (location != null && !location.isEmpty() && !location.equals(url) && !location.equals(startReferrer)) {
                            try {
                                // Relative canonical links resolve against the loaded URL. The
                                // return skips the remaining steps for this page, but the finally
                                // block still schedules playback. A malformed URL is only logged,
                                // and processing continues.
                                String finalLocation = new URL(new URL(url), location).toString();
                                api.getBuilderTab().loadUrl(finalLocation, null, null, LoadFlags.LOAD_FLAGS_BYPASS_CACHE.value | LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.value);
                                return;
                            } catch (MalformedURLException exc) {
                                logger.warn("Bad URL", exc);
                            }
                        }
                        // Applies the same "#!" rewrite to the href of every anchor on the page.
                        BrowserInjector.executeScript(api.getBrowser(), "Array.prototype.slice.apply(document.getElementsByTagName('a')).map(function(elt){if(elt.href){elt.href=elt.href.replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='+match.replace(/&/g,'%26'); });}return elt.href;});");
                    }

                    if (api.getBrowserHelper().isBrowserEnabled()) {
                        api.getBrowser().setEnabled(true);
                    }

                    if (api.isCapturing()) {
                        api.getCapturingHelper().onPageLoaded();
                    } else if (api.isRecording()) {

                        UncompiledWebQueryBrowserAction action = new UncompiledWebQueryBrowserAction();
                        action.setType(BrowserAction.Type.PAGE_LOAD);

                        String u = url;
                        u = u.replaceAll("(?i)(?:(;|&amp;|&|\\?)?\\b_?(?:l|j|bv_)?(?:sid|phpsessid|sessionid)=.*?)(\\?|&amp;|&|#|$)", "$1$2").replaceAll("(;|&amp;|&|\\?)(?=\\?|$)", "");
                        action.setValue(u);
                        if (description == null) {
                            action.setDescription("CrawlRequest");
                        } else {
                            action.setDescription(description);
                        }
                        api.executeScript("syvifen.onAction(" + BrowserWindow.getSerializer().serialize(action) + ");");
                    }

                } finally {
                    // Runs whether the steps above succeed, throw or return early, marking the
                    // page loaded and starting playback two seconds later on the scheduler.
                    BrowserWindow.getScheduler().schedule(new Runnable() {
                        @Override
                        public void run() {
                            api.setLoaded(true);
                            api.getPlaybackHelper().startPlayback();
                        }
                    }, 2, TimeUnit.SECONDS);
                }

            }
        });
    }

    @ConstructorProperties({"api"})
    public OnLoad(BuilderApi api) {
        this.api = api;
    }

}
