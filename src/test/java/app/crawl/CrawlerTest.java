/*
 * Runs the Crawler against a loopback site whose pages each test builds, with a robots.txt that
 * disallows /p/5.html. crawler() sets one start URL, list and data URL templates, one excluded
 * URL, depth 2 and two connections, converts them with CrawlConfigConverter, and wires a handler
 * that records each handed page's path, log and stats listeners, and a latch released by
 * onFinished. Tests call start then seed and wait on the latch; the log, the stats counters and
 * the store directory then show what was queued, fetched, converted, refused or failed, and that a
 * stopped crawl's queue file lets a new crawler resume.
 */
package app.crawl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnotix.glade.downloader.data.Response;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.api.crawler.CrawlLogListener;
import com.syvifen.builder.api.crawler.CrawlStatsListener;
import com.syvifen.builder.api.crawler.data.Stats;
import com.syvifen.sandcrawler.data.CrawlerConfig;

import concurrent.HttpPageDownloader;
import converter.CrawlConfigConverter;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlerTest {

    @TempDir
    File dir;
    HttpServer server;
    String base;
    final Map<String, String> pages = new HashMap<>();
    /**
     * Concurrent because the handler is called from the crawler's threads; holds paths with base
     * removed.
     */
    final Set<String> handled = ConcurrentHashMap.newKeySet();
    final Stats stats = new Stats();
    final StringWriter log = new StringWriter();
    /**
     * One count per test; a second crawler in the same test releases the same latch.
     */
    final CountDownLatch finished = new CountDownLatch(1);

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths not in pages give null, answered with 404 and length -1, which tells
            // HttpServer there is no body; the empty array written then is harmless.
            String body = path.equals("/robots.txt") ? "User-agent: *\nDisallow: /p/5.html\n" : pages.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".txt") ? "text/plain" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void shutdown() {
        server.stop(0);
    }

    /**
     * Each page has an h1 with its path and one anchor per link, hrefs written verbatim so
     * relative, absolute-path and fragment forms reach the crawler unchanged.
     */
    void page(String path, String... links) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + path + "</h1>");
        for (String link : links) {
            html.append("<a href='").append(link).append("'>x</a>");
        }
        pages.put(path, html.append("</body></html>").toString());
    }

    Crawler crawler(File store) {
        CrawlerConfig settings = new CrawlerConfig();
        settings.setStartUrls(ImmutableSet.of(base + "/start.html"));
        // List pages match the crawl template and are followed; product pages match the data
        // template and are handed to the handler.
        settings.setCrawlTemplate(ImmutableSet.of(base + "/list/{n}.html"));
        settings.setDataTemplate(ImmutableSet.of(base + "/p/{id}.html"));
        settings.setNoCrawlTemplate(ImmutableSet.of(base + "/p/secret.html"));
        settings.setMaxDepth(2);
        settings.setConnections(2);
        settings.setCookiesEnabled(true);
        CrawlConfig cfg = CrawlConfigConverter.toCrawlConfig(settings);
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public ListenableFuture<Boolean> submitResponse(CrawlTarget target, Response response) {
                handled.add(target.url.substring(base.length()));
                // The handler reports success at once, so every handed page counts as done.
                return Futures.immediateFuture(true);
            }
        };
        Crawler crawler = new Crawler(Executors.newScheduledThreadPool(2), handler,
                new HttpPageDownloader(MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()), 10, 10),
                cfg, store, 5);
        crawler.listeners.add(new CrawlLogListener(log));
        crawler.listeners.add(new CrawlStatsListener(stats));
        crawler.onFinished = finished::countDown;
        return crawler;
    }

    @Test
    void crawlsLinkedPagesAndHandsDataPagesToTheHandler() throws Exception {
        // Links mix a relative path, fragment variants of p/1.html and of the start page itself,
        // and other.html, which matches no template.
        page("/start.html", "list/1.html", "/list/2.html", "p/1.html#top", "other.html", "start.html#top");
        page("/list/1.html", "../p/2.html", "/p/3.html", "/p/1.html", "/p/404.html", "/p/5.html");
        page("/list/2.html", "/list/3.html", "/p/secret.html");
        page("/list/3.html", "/p/4.html");
        for (String p : new String[] {"/p/1.html", "/p/2.html", "/p/3.html", "/p/4.html", "/p/5.html", "/p/secret.html", "/other.html"}) {
            page(p);
        }
        File store = new File(dir, "store");
        Crawler crawler = crawler(store);
        crawler.start();
        crawler.seed();
        assertTrue(finished.await(20, TimeUnit.SECONDS));

        // The assertions expect nine queued: start, list/1, list/2, list/3, p/1, p/2, p/3, p/404,
        // p/5; seven fetched, one failed (404), one refused by robots. Duplicates and fragments
        // are queued once, secret.html is excluded, and p/4.html, a link from depth 2, is never
        // queued, so no QUEUE line at depth 3 appears.
        assertEquals(ImmutableSet.of("/p/1.html", "/p/2.html", "/p/3.html"), handled);
        assertEquals(9, stats.getQueue().get());
        assertEquals(7, stats.getFetch().get());
        assertEquals(3, stats.getConvert().get());
        assertEquals(1, stats.getFailedFetch().get());
        assertEquals(1, stats.getRobots().get());
        assertEquals(0, stats.getError().get());
        String lines = log.toString();
        assertTrue(lines.contains("\tLINK\t2\t" + base + "/p/2.html\t" + base + "/list/1.html\t\n"), lines);
        assertTrue(lines.contains("\tCONVERT\t1\t" + base + "/p/1.html\t\t\n"), lines);
        assertTrue(lines.contains("\tROBOTS_DISALLOWED\t2\t" + base + "/p/5.html\t\t\n"), lines);
        assertTrue(lines.contains("\tSERVER_FAIL\t2\t" + base + "/p/404.html\t\tIOException: HTTP 404 Not Found\n"), lines);
        assertFalse(lines.contains("QUEUE\t3\t"), lines);
        assertFalse(lines.contains("secret"), lines);
        // A finished crawl leaves nothing in the store directory.
        assertEquals(0, store.list().length);
    }

    @Test
    void seedWithNothingToCrawlAndNoFinishCallbackReturns() {
        Crawler crawler = crawler(new File(dir, "store"));
        // Start URLs are cleared through the crawler's own config and onFinished is null; seed
        // must still return, with nothing queued.
        crawler.config.startUrls.clear();
        crawler.onFinished = null;
        crawler.start();
        crawler.seed();
        assertEquals(0, stats.getQueue().get());
    }

    @Test
    void pauseStopsNewWorkAndAStoppedStoreResumes() throws Exception {
        page("/start.html", "/p/1.html");
        page("/p/1.html");
        File store = new File(dir, "store");
        Crawler paused = crawler(store);
        paused.start();
        // Paused after start but before seed: within half a second nothing is fetched, and
        // stop(false) leaves queue.mv.db behind.
        paused.paused = true;
        paused.seed();
        Thread.sleep(500);
        assertEquals(0, stats.getFetch().get());
        paused.stop(false);
        assertTrue(new File(store, "queue.mv.db").exists());

        // A new crawler on the same store fetches the start page and p/1.html, two fetches in all,
        // and removes the queue file once it finishes.
        Crawler resumed = crawler(store);
        resumed.start();
        resumed.seed();
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertEquals(ImmutableSet.of("/p/1.html"), handled);
        assertEquals(2, stats.getFetch().get());
        assertFalse(new File(store, "queue.mv.db").exists());
    }
}
