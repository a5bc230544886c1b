/*
 * Tests HttpPageDownloader end to end against a JDK HttpServer on a free loopback port. One
 * downloader sends four requests. They check that a redirect is followed and its Set-Cookie is
 * kept by the request's CookieManager, and that a gzip body comes out of the response supplier
 * decoded. They also check that a content-type pattern that does not match sets a flag, that
 * turning off redirects keeps the 302 and its Location header, and that a redirect to itself ends
 * in TooManyRedirectsException stored on the response.
 */
package concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class HttpPageDownloaderTest {

    @Test
    void followsRedirectsKeepsCookiesDecodesGzipAndStoresErrors() throws Exception {
        // Port 0 lets the system pick a free port, so the base URL must be read back from
        // getAddress once the server exists.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            // The padding and the Path attribute must not reach the Cookie header sent to /home,
            // which that handler echoes into its body.
            exchange.getResponseHeaders().add("Set-Cookie", " AUTH=secret; Path=/ ");
            exchange.getResponseHeaders().add("Location", "/home");
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // The Location points back at the same path, so following redirects cannot end on its own
        // and only the downloader's redirect limit stops it.
        server.createContext("/loop", exchange -> {
            exchange.getResponseHeaders().add("Location", "/loop");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/home", exchange -> {
            // The body is compressed in memory first so its exact compressed size can be sent as
            // the Content-Length.
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(gz)) {
                out.write(("cookie " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, gz.size());
            try (OutputStream out = exchange.getResponseBody()) {
                gz.writeTo(out);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpPageDownloader downloader = new HttpPageDownloader(
                    MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()), 10, 10);
            // A null store gives CookieManager its default in-memory store, and ACCEPT_ALL lets it
            // keep the cookie set by 127.0.0.1.
            CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

            Response home = downloader.sendRequest(new Request(base + "/login").setCookieManager(cookies))
                    .get(10, TimeUnit.SECONDS);
            assertEquals(200, home.getStatus());
            assertEquals(base + "/home", home.getUrl().toString());
            // This one string proves two things: the cookie crossed the redirect, and the gzip
            // body was decoded.
            assertEquals("cookie AUTH=secret",
                    new String(ByteStreams.toByteArray(home.supplier().get()), StandardCharsets.UTF_8));

            Response notHtml = downloader.sendRequest(new Request(base + "/home")
                    .setContentTypePattern(Pattern.compile("html"))).get(10, TimeUnit.SECONDS);
            assertTrue(notHtml.getWrongContentType());

            Response kept = downloader.sendRequest(new Request(base + "/login").setFollowRedirects(false))
                    .get(10, TimeUnit.SECONDS);
            assertEquals(302, kept.getStatus());
            // The lowercase name still finds the Location header that the server sent.
            assertEquals("/home", kept.getHeader("location"));

            Response loop = downloader.sendRequest(new Request(base + "/loop")).get(10, TimeUnit.SECONDS);
            // The redirect loop does not fail the future; the error is carried on the Response.
            assertTrue(loop.getError() instanceof Response.TooManyRedirectsException);
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion has failed.
            server.stop(0);
        }
    }
}
