/*
 * Runs on the SWT display thread when refreshCrawlCookies passes it to syncExec, so the script
 * below executes in the browser while the caller waits. It fills the factory's shared cookie
 * manager, which fetchPage attaches to each remote request it sends.
 */
package com.syvifen.builder.api.crawler;

import com.syvifen.builder.api.crawler.data.MozCookie;

import jsbridge.BrowserInjector;

import app.browser.BrowserWindow;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

final class PageCrawlFutureFactory$1 implements Runnable
{

    PageCrawlFutureFactory$1(PageCrawlFutureFactory factory)
    {
        this.factory = factory;
    }

    public final void run()
    {
        (new Runnable() {

            // Reads the browser's cookies for the API host and copies the first AUTH cookie into the crawl cookie manager
            @SneakyThrows
            public final void run()
            {
                // The script asks the browser's cookie manager for every cookie of the API URL's
                // host and returns them as a JSON array of name/value objects. The URL is quoted
                // through the mapper so that it forms a valid script string.
                String script = (new StringBuilder()).append("var cookieMgr = Components.classes[\"@mozilla.org/cookiemanager;1\"].getService(Components.interfaces.nsICookieManager2);").append("var cookies = [];").append("var ios = Components.classes[\"@mozilla.org/network/io-service;1\"]").append(".getService(Components.interfaces.nsIIOService);").append("var uri = ios.newURI(").append(factory.mapper.quote(BrowserWindow.getInstance().apiUrl)).append(",null,null);").append("for(var e = cookieMgr.getCookiesFromHost(uri.host); e.hasMoreElements();) {").append("var cookie = e.getNext().QueryInterface(Components.interfaces.nsICookie2);").append("cookies.push({name: cookie.name, value: cookie.value});").append("}").append("return JSON.stringify(cookies);").toString();
                String cookieJson = (String)BrowserInjector.evaluateGlobalScript(script);
                List cookies = (List)factory.mapper.fromJson(cookieJson, List.class, MozCookie.class);
                Iterator iterator = cookies.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    MozCookie cookie = (MozCookie)iterator.next();
                    // Only the first cookie named AUTH is stored, and if none is present the store
                    // is left as it was.
                    if(cookie.getName().equals("AUTH"))
                    {
                        // A malformed apiUrl makes new URI throw here, and @SneakyThrows lets that
                        // exception escape run.
                        factory.cookieManager.getCookieStore().add(new URI(BrowserWindow.getInstance().apiUrl), cookie.toHttpCookie());
                        break;
                    }
                } while(true);
            }
        }
).run();
    }

    final PageCrawlFutureFactory factory;
}
