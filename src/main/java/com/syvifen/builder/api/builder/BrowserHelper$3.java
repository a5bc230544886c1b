/*
 * Prepares one page load for BrowserHelper on the browser thread. It resets the tab controls,
 * settles the URL and any POST body, and hands itself, with its url, query, contentType and
 * loadFlags, to TabLoadRunnable. A null URL means reloading the current page: crawler mode uses
 * the canonical or escaped-fragment form, and other modes use the tab's stored query. The helper's
 * active token is renewed on every run, so only the newest load proceeds.
 */
package com.syvifen.builder.api.builder;

import java.net.URL;

import app.browser.LoadFlags;

import jsbridge.BrowserInjector;

import lombok.SneakyThrows;

/**
 * Works out the final URL and optional POST data, then runs the load via TabLoadRunnable once the
 * browser is blank.
 */
final class BrowserHelper$3
    implements Runnable
{

    BrowserHelper$3(BrowserHelper helper, String url, boolean refresh)
    {
        this.helper = helper;
        this.refresh = refresh;
        query = null;
        contentType = "application/x-www-form-urlencoded";
        loadFlags = LoadFlags.LOAD_FLAGS_BYPASS_CACHE.value | LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.value | LoadFlags.LOAD_FLAGS_IS_REFRESH.value | LoadFlags.LOAD_FLAGS_BYPASS_PROXY.value | LoadFlags.LOAD_FLAGS_STOP_CONTENT.value;
        this.url = url;
    }

    @SneakyThrows
    public final void run()
    {
        helper.builderApi.getBuilderTab().getControls().reset();
        if(url == null)
        {
            String currentUrl = helper.builderApi.getBrowser().getUrl();
            if(helper.builderApi.isCrawlerMode())
            {
                String canonical = (String)BrowserInjector.evaluateScript(helper.builderApi.getBrowser(), "(function() { var x; try { var links = document.getElementsByTagName('link');  for (var i = 0, l; l = links[i]; i++) {  if (l.getAttribute('rel') == 'canonical') {  x = l.getAttribute('href');  break;  } }  } catch ( e ) { } if ( ! x )  x = location.href; return x.replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='+match.replace(/&/g,'%26'); })})();");
                URL baseUrl;
                if(currentUrl.startsWith("http://") || currentUrl.startsWith("https://"))
                {
                    baseUrl = new URL(currentUrl);
                    url = new URL(baseUrl, canonical).toString();
                } else
                {
                    url = canonical;
                }
            } else
            {
                // Outside crawler mode, the current page is loaded again with the tab's stored
                // query as the post data.
                query = helper.builderApi.getBuilderTab().getQuery();
                url = currentUrl;
            }
        } else
        {
            // a second '?' marks the start of the form data to post
            int index = url.lastIndexOf('?');
            if(url.lastIndexOf('?', index - 1) >= 0)
            {
                query = url.substring(index + 1);
                url = url.substring(0, index);
            }
        }
        Runnable callback = new TabLoadRunnable(this, refresh);
        // If the browser is already blank, the load runs at once; a new token drops any earlier
        // load still waiting for about:blank.
        if("about:blank".equals(helper.builderApi.getBrowser().getUrl()))
        {
            helper.activeToken = new Object();
            callback.run();
        } else
        {
            Object token = new Object();
            helper.activeToken = token;
            helper.builderApi.getBrowser().getDisplay().asyncExec(new BrowserHelper$2(helper, token, callback));
        }
    }

    /**
     * Package-visible state passed to TabLoadRunnable through this object. run replaces url and
     * query before the load starts.
     */
    String url;
    String query;
    String contentType;
    int loadFlags;
    final BrowserHelper helper;
    private final boolean refresh;

}
