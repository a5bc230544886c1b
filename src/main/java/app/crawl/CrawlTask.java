/*
 * Turns one crawl target into a chain of futures. The chain starts with the site's robots.txt
 * decision, then does an HTML-only fetch if allowed, then runs handle() on the crawler's executor.
 * handle() fires crawl events, enqueues matching links and hands data pages to the response
 * handler. Whatever the outcome, the closing callback marks the target done in the queue and calls
 * submitWork. The task shares the crawler's active count, queue, downloader, cookie manager and
 * config with other tasks.
 */
package app.crawl;

import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import parsing.DocumentParser;
import parsing.HeaderPair;

/**
 * Crawls one target: robots check, fetch, links to the queue, data pages to the response handler.
 * run() only starts the work; the rest runs on the crawler's executor and ends with submitWork.
 */
public class CrawlTask implements Runnable {

    private final Crawler crawler;
    private final ResponseHandler responseHandler;
    private final CrawlTarget target;

    CrawlTask(Crawler crawler, ResponseHandler responseHandler, CrawlTarget target) {
        this.crawler = crawler;
        this.responseHandler = responseHandler;
        this.target = target;
    }

    @Override
    public void run() {
        // Incremented first, before the URL is parsed, so even a task with a malformed URL is
        // counted before its callback calls submitWork.
        crawler.activeCount.incrementAndGet();
        ListenableFuture<Boolean> done;
        try {
            // A malformed target URL throws here and ends as a failed future, which the callback
            // reports as an ERROR event.
            final URL url = new URL(target.url);
            ListenableFuture<Response> fetched = Futures.transform(crawler.robotsTxt.isAllowed(url, crawler.downloader),
                    new AsyncFunction<Boolean, Response>() {
                        @Override
                        public ListenableFuture<Response> apply(Boolean allowed) {
                            // A disallowed URL yields a null response rather than a failure;
                            // handle() reads null as ROBOTS_DISALLOWED.
                            if (!allowed) {
                                return Futures.immediateFuture(null);
                            }
                            Request request = new Request(url);
                            request.setCookieManager(crawler.cookieManager);
                            request.setUserAgent(crawler.config.userAgent);
                            request.setFollowRedirects(crawler.config.followRedirects);
                            // Pages of another content type are skipped later by the
                            // getWrongContentType checks in handle() and links().
                            request.setContentTypePattern(Crawler.HTML_PATTERN);
                            return crawler.downloader.sendRequest(request);
                        }
                    });
            // Passing the executor makes handle(), with its parsing and enqueueing, run there
            // rather than on the thread that completes the fetch.
            done = Futures.transform(fetched, new AsyncFunction<Response, Boolean>() {
                @Override
                public ListenableFuture<Boolean> apply(Response response) throws Exception {
                    return handle(response);
                }
            }, crawler.executor);
        } catch (Exception e) {
            // Errors thrown while building the chain take the same callback path as later
            // failures.
            done = Futures.immediateFailedFuture(e);
        }
        // Both branches mark the target DONE and call submitWork in finally, so the crawler
        // continues even if the queue update throws.
        Futures.addCallback(done, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean converted) {
                try {
                    crawler.queue.done(target);
                } finally {
                    crawler.submitWork();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                try {
                    // Failures of the robots check, the fetch or handle() land here; a false
                    // result from handle() goes to onSuccess instead.
                    crawler.fireEvent(target, CrawlStatus.ERROR, null, t);
                    crawler.queue.done(target);
                } finally {
                    crawler.submitWork();
                }
            }
        });
    }

    /**
     * Checks run in order: disallowed, transport error, status 400 or more, then a FETCH event;
     * only after that are links and data pages processed. The result is true only when the handler
     * converted the page.
     */
    private ListenableFuture<Boolean> handle(Response response) throws Exception {
        if (response == null) {
            crawler.fireEvent(target, CrawlStatus.ROBOTS_DISALLOWED, null, null);
            return Futures.immediateFuture(false);
        }
        if (response.getError() != null) {
            crawler.fireEvent(target, CrawlStatus.SERVER_FAIL, null, response.getError());
            return Futures.immediateFuture(false);
        }
        // A 404, for example, fires SERVER_FAIL with an IOException reading "HTTP 404" plus the
        // status message.
        if (response.getStatus() >= 400) {
            crawler.fireEvent(target, CrawlStatus.SERVER_FAIL, null,
                    new IOException("HTTP " + response.getStatus() + " " + response.getMessage()));
            return Futures.immediateFuture(false);
        }
        crawler.fireEvent(target, CrawlStatus.FETCH, null, null);

        // When the response reports a URL, it is preferred over the target's own as the base for
        // resolving links.
        URL base = response.getUrl() != null ? response.getUrl() : new URL(target.url);
        // Links are followed only from start pages (depth 0) or pages matching the crawl pattern,
        // so a page matching only the data pattern is converted but its links are not queued.
        if (target.depth == 0 || matches(crawler.config.crawlUrlRegexp, target.url)) {
            for (String link : links(base, response)) {
                // A link is queued if it matches the crawl or data pattern and not the no-crawl
                // pattern; a missing no-crawl pattern excludes nothing. Links found on a depth-0
                // page get depth 1 and priority 999999, and those from depth 1 get 999998.
                if ((matches(crawler.config.crawlUrlRegexp, link) || matches(crawler.config.dataUrlRegexp, link))
                        && !matches(crawler.config.noCrawlUrlRegexp, link)) {
                    // Breadth first: shallower links come out of the queue earlier.
                    crawler.enqueue(target, link, target.depth + 1, 1000000 - (target.depth + 1));
                }
            }
        }

        // Only a 2xx page of the expected content type whose own URL matches the data pattern is
        // submitted; a 3xx page may still contribute its Location link above.
        if (response.getStatus() / 100 == 2 && !response.getWrongContentType()
                && matches(crawler.config.dataUrlRegexp, target.url)) {
            // The handler reports its own failures; a failed conversion just converts nothing.
            ListenableFuture<Boolean> submitted = Futures.withFallback(responseHandler.submitResponse(target, response),
                    new FutureFallback<Boolean>() {
                        @Override
                        public ListenableFuture<Boolean> create(Throwable t) {
                            return Futures.immediateFuture(false);
                        }
                    });
            // CONVERT fires only for a true result; false from the handler or from the fallback
            // passes through without an event.
            return Futures.transform(submitted, new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(Boolean converted) {
                    if (Boolean.TRUE.equals(converted)) {
                        crawler.fireEvent(target, CrawlStatus.CONVERT, null, null);
                    }
                    return converted;
                }
            });
        }
        return Futures.immediateFuture(false);
    }

    /**
     * A null pattern matches nothing, and matching covers the whole URL, not a substring.
     */
    private static boolean matches(Pattern pattern, String url) {
        return pattern != null && pattern.matcher(url).matches();
    }

    /**
     * Absolute http(s) links of the page without fragments: a redirect's Location, or the a/area
     * hrefs of an HTML body resolved against its base.
     */
    private static Set<String> links(URL base, Response response) throws Exception {
        // The insertion-ordered set keeps document order and queues each link once per page,
        // including links that differ only in their fragment.
        Set<String> links = new LinkedHashSet<>();
        // For a redirect, only the Location header is used, resolved against the base; the body is
        // not parsed.
        if (response.getStatus() / 100 == 3) {
            addLink(links, base, response.getHeader("Location"));
            return links;
        }
        if (response.getWrongContentType()) {
            return links;
        }
        Charset charset = DocumentParser.detectCharset(response.supplier(),
                Lists.transform(response.getHeader(), new Function<HeaderEntry, HeaderPair>() {
                    @Override
                    public HeaderPair apply(HeaderEntry entry) {
                        return new HeaderPair(entry.getKey(), entry.getValue());
                    }
                }));
        Document document = DocumentParser.parse(
                new InputSource(new InputStreamReader(response.supplier().get(), charset)), true, null);
        // Only the first base element counts, and only when its href is non-empty; a relative base
        // href is itself resolved against the response URL.
        NodeList bases = document.getElementsByTagName("base");
        if (bases.getLength() > 0 && !((Element) bases.item(0)).getAttribute("href").isEmpty()) {
            base = new URL(base, ((Element) bases.item(0)).getAttribute("href"));
        }
        for (String tag : new String[] {"a", "area"}) {
            NodeList anchors = document.getElementsByTagName(tag);
            for (int i = 0; i < anchors.getLength(); i++) {
                addLink(links, base, ((Element) anchors.item(i)).getAttribute("href"));
            }
        }
        return links;
    }

    private static void addLink(Set<String> links, URL base, String href) {
        // DOM getAttribute returns an empty string for a missing attribute, so this blank check
        // also skips anchors without href.
        if (href == null || href.trim().isEmpty()) {
            return;
        }
        try {
            URL url = new URL(base, href.trim());
            if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                String link = url.toExternalForm();
                int hash = link.indexOf('#');
                links.add(hash >= 0 ? link.substring(0, hash) : link);
            }
        } catch (java.net.MalformedURLException e) {
            // not a link to crawl
        }
    }
}
