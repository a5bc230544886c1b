/*
 * Keeps an in-memory cookie jar that accepts every cookie. Callers store Set-Cookie lines for a
 * URL and read back a Cookie-style header string for a URL. set splits the text into lines and
 * feeds each one as its own Set-Cookie header, get joins the matching cookies as name=value pairs,
 * and clear empties the store. The underlying CookieManager is exposed so other code can read the
 * same store.
 */
package com.syvifen.builder.api.browser;

import http.CookieHeaders;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieApi {
    private static final Logger logger = LoggerFactory.getLogger(CookieApi.class);

    private CookieManager cookieManager;

    public CookieApi() {
        // A null store makes CookieManager use its default in-memory store, and ACCEPT_ALL keeps
        // every cookie whatever its domain.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    }

    @SneakyThrows
    public boolean set(String url, String cookiesString) {
        // The pattern collapses runs of CR and LF, so "a=1\r\nb=2" stores cookies a and b as two
        // separate headers. A malformed URL escapes as an exception through SneakyThrows, so the
        // result is true whenever the method returns.
        for (String cookieString : cookiesString.split("[\r\n]+")) {
            Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", Collections.singletonList(cookieString));
            cookieManager.put(new URI(url), CookieHeaders.parse(headers));
        }
        return true;
    }

    public String get(String url, boolean cookiesWithHttpOnly) {
        List<HttpCookie> cookies = Collections.emptyList();

        try {
            // The query string is dropped before the lookup. On a URL that cannot be parsed, the
            // warning is logged and the cookie list stays empty, so the result is an empty string.
            URI uri = new URI(url.split("\\?")[0]);
            cookies = cookieManager.getCookieStore().get(uri);
        } catch (URISyntaxException e) {
            logger.warn("could not retireve cookies for URL", e);
        }

        // unless requested, cookies flagged HttpOnly are left out
        if (!cookiesWithHttpOnly) {
            cookies = Lists.newArrayList(Iterables.filter(cookies, new Predicate<HttpCookie>() {

                @Override
                public boolean apply(HttpCookie input) {
                    if (input.isHttpOnly()) {
                        return false;
                    }
                    return true;
                }
            }));
        }

        // Pairs are joined with "; ", so cookies a=1 and b=2 give "a=1; b=2", and no cookies give
        // an empty string.
        String result = Joiner.on("; ").join(Lists.transform(cookies, new Function<HttpCookie, String>() {


            @Override
            public String apply(HttpCookie cookie) {
                return cookie.getName()+"="+cookie.getValue();
            }
        }));
        logger.trace("retrieved {} cookies", cookies.size());
        return result;
    }

    public boolean clear() {
        // Returns whether anything was removed from the store.
        return cookieManager.getCookieStore().removeAll();
    }

    public CookieManager getCookieManager() {
        return this.cookieManager;
    }
}
