/*
 * Runs CrawlLauncher through its command-line entry with a JSON crawl configuration written to a
 * temporary directory. The first test starts one loopback HttpServer that serves the crawled site,
 * the data API query endpoint and the upload endpoint, and points the browser.api.url property at
 * it. It then checks the output lines, the TSV log and the upload count, and that the queue
 * database is gone after a good run but left after an authentication failure. The second test
 * reads the same configuration back and validates it. It then breaks several fields at once to
 * check the joined validation message and the BAD_CONFIG exit code.
 */
package crawl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.commandline.data.AuthConfig;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;

import converter.CrawlConfigConverter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlLauncherTest {

    /**
     * JUnit gives each test its own fresh directory, so the output, log and db paths cannot
     * collide between tests.
     */
    @TempDir
    File dir;

    static final String GUID = "6a1f8a1e-7a4e-4c3b-9a0e-4f5b1c2d3e4f";

    /**
     * Builds the configuration by string concatenation with every file path under dir and the
     * target at the server's /upload; extra is placed just before the closing brace, so any added
     * fields must start with a comma.
     */
    String config(String base, String key, String extra) {
        return "{\"connectorGuid\":\"" + GUID + "\",\"advancedMode\":false,\"startUrls\":[\"" + base + "/start.html\"],"
                + "\"maxDepth\":2,\"crawlTemplate\":[\"" + base + "/start.html\"],\"noCrawlTemplate\":[],"
                + "\"dataTemplate\":[\"" + base + "/p/{id}.html\"],\"outputFile\":\"" + new File(dir, "out.jsons")
                + "\",\"destination\":\"JSON\",\"connections\":2,\"pause\":0,\"logFile\":\"" + new File(dir, "log.tsv")
                + "\",\"local\":false,\"cookiesEnabled\":true,\"canonicalDisabled\":false,\"robotsDisabled\":false,"
                + "\"dbDir\":\"" + new File(dir, "db") + "\",\"target\":\"" + base + "/upload\","
                + "\"apiKey\":\"" + key + "\",\"userGuid\":\"" + GUID + "\"" + extra + "}";
    }

    @Test
    void crawlsThroughTheDataApiWritesOutputAndLogAndUploads() throws Exception {
        AtomicInteger uploads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            int status = 200;
            String body;
            if (path.equals("/start.html")) {
                body = "<html><body><a href='/p/1.html'>1</a><a href='/p/2.html'>2</a></body></html>";
            } else if (path.startsWith("/p/")) {
                body = "<html><body>data</body></html>";
            } else if (path.equals("/store/data/" + GUID + "/_query")) {
                String url = URLDecoder.decode(query.replaceAll(".*input/webpage/url=([^&]*).*", "$1"), "UTF-8");
                // Only the key k+1, sent URL-encoded as k%2B1, together with the test GUID gets
                // 200; any other key gets 401, which gives the second run its AUTH_FAILED.
                status = query.contains("_apikey=k%2B1") && query.contains("_user=" + GUID) ? 200 : 401;
                body = "{\"results\":[{\"title\":\"" + url.substring(url.lastIndexOf('/') + 1) + "\"}]}";
            } else if (path.equals("/upload") && query.contains("_apikey=")) {
                uploads.incrementAndGet();
                body = "ok";
            } else {
                status = 404;
                body = "";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content type depends only on the path suffix, so even a 404 for a path ending in
            // .html claims text/html.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "application/json");
            // HttpServer reads a length of 0 as chunked, so an empty body must be sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The launcher takes the data API base from this property; it is cleared in finally so
        // later tests do not inherit it.
        System.setProperty("browser.api.url", base + "/");
        File file = new File(dir, "crawl.json");
        try {
            Files.write(config(base, "k+1", ""), file, Charsets.UTF_8);
            assertEquals(CrawlLauncher.OK, CrawlLauncher.run(new String[] {"-crawl", file.getPath()}, null));
            List<String> out = Files.readLines(new File(dir, "out.jsons"), Charsets.UTF_8);
            // Three lines are expected: a first line carrying the schema's outputProperties, then
            // one line for each data page, 1.html and 2.html.
            assertEquals(3, out.size());
            assertTrue(out.get(0).contains("\"outputProperties\":[{\"name\":\"title\""), out.get(0));
            // Either data page may be written first, so both titles are accepted on the second
            // line.
            assertTrue(out.get(1).contains("\"title\":\"1.html\"") || out.get(1).contains("\"title\":\"2.html\""), out.get(1));
            String log = Files.toString(new File(dir, "log.tsv"), Charsets.UTF_8);
            // The log row for page 2 has UPLOADED and 1 before the URL and ends in two empty
            // tab-separated fields.
            assertTrue(log.contains("\tUPLOADED\t1\t" + base + "/p/2.html\t\t\n"), log);
            assertEquals(2, uploads.get());
            // After a run that succeeds, the queue store file no longer exists.
            assertTrue(!new File(dir, "db/queue.mv.db").exists());

            // Same crawl with a wrong key: the data API answers 401, run returns AUTH_FAILED, and
            // the queue database stays on disk.
            Files.write(config(base, "wrong", ""), file, Charsets.UTF_8);
            assertEquals(CrawlLauncher.AUTH_FAILED, CrawlLauncher.run(new String[] {"-crawl", file.getPath()}, null));
            assertTrue(new File(dir, "db/queue.mv.db").exists());
        } finally {
            server.stop(0);
            System.clearProperty("browser.api.url");
        }
    }

    @Test
    void readsAndChecksTheConfiguration() throws Exception {
        File file = new File(dir, "crawl.json");
        // Port 1 is never contacted here; this test only reads and validates.
        Files.write(config("http://127.0.0.1:1", "k", ""), file, Charsets.UTF_8);
        CliCrawlerConfig config = CrawlLauncher.readConfig(file);
        assertEquals(new File(dir, "db"), config.getDbDirFile());
        assertEquals("http://127.0.0.1:1/upload", config.getTargetUrl().toString());
        AuthConfig auth = new AuthConfig();
        auth.setApiKey("k");
        auth.setUserGuid(config.getConnectorGuid());
        // A null result means validation found no problem.
        assertNull(CrawlLauncher.validateConfig(config, CrawlConfigConverter.toCrawlConfig(config), auth, "http://127.0.0.1:1/"));

        // Each change below adds one line to the message, joined by newlines in the order of the
        // checks; the empty AuthConfig and the null API URL add the last two lines.
        config.setStartUrls(java.util.Collections.singleton("no url"));
        config.setCrawlTemplate(null);
        config.setDataTemplate(java.util.Collections.singleton(" "));
        config.setLocal(true);
        assertEquals("Bad start URL: no url\nNo crawl URL templates\nNo data URL templates\n"
                + "A local crawl needs the builder window\nNo apiKey and userGuid\nNo data API URL (browser.api.url)",
                CrawlLauncher.validateConfig(config, CrawlConfigConverter.toCrawlConfig(config), new AuthConfig(), null));

        // -crawl with no file path following it gives BAD_CONFIG.
        assertEquals(CrawlLauncher.BAD_CONFIG, CrawlLauncher.run(new String[] {"-crawl"}, null));
    }
}
