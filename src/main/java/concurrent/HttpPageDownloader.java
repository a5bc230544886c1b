/*
 * Downloads pages with HttpURLConnection on the given executor. sendRequest submits execute, which
 * retries fetch on I/O failures. fetch follows redirects itself, one connection per hop, and open
 * applies the proxy, timeouts and request headers. read then fills the Response with status,
 * headers and a size-capped body. Exceptions end up in the Response's error rather than failing
 * the future; only an interrupt while waiting to retry fails the future.
 */
package concurrent;

import app.crawl.PageDownloader;

import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import http.CookieHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Page downloader over the JDK's HTTP client, whose persistent connections are reused across
 * requests. Each request runs on the given executor; failures end up in Response.error.
 */
public class HttpPageDownloader implements PageDownloader {

    /**
     * redirects counts the hops already followed, so ten redirects are followed and the eleventh
     * Location throws TooManyRedirectsException.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Bodies larger than this fail with ResponseTooBigException.
     */
    static final int MAX_BODY = 64 * 1024 * 1024;

    private final ListeningExecutorService executor;
    private final int connectTimeoutSeconds;
    private final int readTimeoutSeconds;

    /**
     * Both defaults are in seconds and apply only when the request's own timeout is negative.
     */
    public HttpPageDownloader(ListeningExecutorService executor, int connectTimeoutSeconds, int readTimeoutSeconds) {
        this.executor = executor;
        this.connectTimeoutSeconds = connectTimeoutSeconds;
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

    @Override
    public ListenableFuture<Response> sendRequest(final Request request) {
        return executor.submit(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                return execute(request);
            }
        });
    }

    /**
     * With getRetries() of 2, there are up to three fetches, with getRetryDelaySeconds of sleep
     * between them. Only IOException is retried; any other exception is stored at once. Every
     * attempt fills the same Response, so fields set by a failed attempt stay until a later
     * attempt overwrites them.
     */
    Response execute(Request request) throws InterruptedException {
        Response response = new Response();
        for (int attempt = 0; ; attempt++) {
            try {
                return fetch(request, response);
            } catch (IOException e) {
                if (attempt >= request.getRetries()) {
                    response.setError(e);
                    return response;
                }
                TimeUnit.SECONDS.sleep(request.getRetryDelaySeconds());
            } catch (Exception e) {
                response.setError(e);
                return response;
            }
        }
    }

    private Response fetch(Request request, Response response) throws Exception {
        URL url = request.getUrl();
        String method = request.getMethod();
        // A file body is read wholly into memory once and is resent on each redirect that keeps
        // the method.
        byte[] body = request.getFile() != null ? Files.toByteArray(request.getFile()) : request.getData();
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = open(request, url);
            connection.setRequestMethod(method);
            // A GET never sends a body, even when one is set.
            if (body != null && !method.equals("GET")) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request and reads the status line, so everything below
            // sees the server's answer.
            int status = connection.getResponseCode();
            // Cookies from every response, redirects included, are stored under that hop's URL, so
            // the open call for the next hop can send them.
            if (request.getCookieManager() != null) {
                request.getCookieManager().put(url.toURI(), CookieHeaders.parse(connection.getHeaderFields()));
            }
            String location = connection.getHeaderField("Location");
            // 304 is in the 3xx range but is not a redirect. A 3xx response without Location is
            // returned as an ordinary response.
            if (request.isFollowRedirects() && status / 100 == 3 && status != 304 && location != null) {
                if (redirects >= MAX_REDIRECTS) {
                    throw new Response.TooManyRedirectsException();
                }
                // Reading the old body to its end lets the JDK return that connection to its
                // keep-alive pool before the next hop.
                drain(connection);
                url = new URL(url, location);
                // 303, and 301/302 after a POST, continue as GET
                if (status == 303 || ((status == 301 || status == 302) && method.equals("POST"))) {
                    method = "GET";
                    body = null;
                }
                continue;
            }
            return read(request, connection, url, status, response);
        }
    }

    private HttpURLConnection open(Request request, URL url) throws Exception {
        // With no proxy host the connection is direct, and NO_PROXY also bypasses the JVM's
        // default proxy selector.
        Proxy proxy = request.getProxyHost() == null ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(request.getProxyHost(), request.getProxyPort()));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        // Automatic redirects are off because fetch follows them itself, so it can count hops,
        // record cookies at each hop and switch the method.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // A request timeout of 0 or more overrides both defaults, and HttpURLConnection treats 0
        // as no timeout.
        int connectTimeout = request.getTimeout() >= 0 ? request.getTimeout() : connectTimeoutSeconds;
        int readTimeout = request.getTimeout() >= 0 ? request.getTimeout() : readTimeoutSeconds;
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(connectTimeout));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(readTimeout));
        // Compressed bodies are requested, but read stores the bytes as received, with the
        // encoding recorded in contentEncoding, so inflating is left to whoever reads the content.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if (request.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", request.getUserAgent());
        }
        if (request.getUsername() != null) {
            connection.setRequestProperty("Authorization", basic(request.getUsername(), request.getPassword()));
        }
        if (request.getProxyUsername() != null) {
            connection.setRequestProperty("Proxy-Authorization", basic(request.getProxyUsername(), request.getProxyPassword()));
        }
        if (request.getEtag() != null) {
            connection.setRequestProperty("If-None-Match", request.getEtag());
        }
        if (request.getLastModified() != null) {
            connection.setRequestProperty("If-Modified-Since", request.getLastModified());
        }
        if (request.getCookieManager() != null) {
            // Every value in the returned map becomes its own request header, added rather than
            // set, so no value replaces another.
            Map<String, List<String>> cookies = request.getCookieManager().get(url.toURI(),
                    new LinkedHashMap<String, List<String>>());
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                for (String value : entry.getValue()) {
                    connection.addRequestProperty(entry.getKey(), value);
                }
            }
        }
        // Custom headers come last and are added, not set, so a name already used above, such as
        // User-Agent, gets a second value rather than replacing the first.
        if (request.getHeaders() != null) {
            for (HeaderEntry header : request.getHeaders()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private Response read(Request request, HttpURLConnection connection, URL url, int status, Response response)
            throws Exception {
        List<HeaderEntry> headers = new ArrayList<>();
        // Index 0 holds the status line, whose key is null, so it is skipped. The loop stops at
        // the first index with no value.
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            if (connection.getHeaderFieldKey(i) != null) {
                headers.add(new HeaderEntry(connection.getHeaderFieldKey(i), connection.getHeaderField(i)));
            }
        }
        String statusLine = connection.getHeaderField(0);
        // version is the first token of the status line, e.g. HTTP/1.1 from "HTTP/1.1 200 OK", or
        // null when that line is missing or not HTTP.
        response.setHeader(headers)
                .setStatus(status)
                .setMessage(connection.getResponseMessage())
                .setUrl(url)
                .setVersion(statusLine != null && statusLine.startsWith("HTTP/") ? statusLine.split(" ")[0] : null)
                .setContentType(connection.getContentType())
                .setContentEncoding(connection.getContentEncoding())
                .setEtag(connection.getHeaderField("ETag"))
                .setLastModified(connection.getHeaderField("Last-Modified"));

        // find matches anywhere in the Content-Type, so a pattern "html" accepts "text/html;
        // charset=UTF-8". A missing Content-Type counts as wrong whenever a pattern is set.
        if (request.getContentTypePattern() != null && (response.getContentType() == null
                || !request.getContentTypePattern().matcher(response.getContentType()).find())) {
            response.setWrongContentType(true);
        }
        // Skipped bodies are still drained so the connection can be reused, and the content stays
        // unset.
        if (request.isIgnoringResponseBody() || response.getWrongContentType()) {
            drain(connection);
            return response;
        }
        // Status 400 and above reads the error stream. A null stream gives empty content, not
        // null.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            response.setContent(new byte[0]);
            return response;
        }
        try {
            // The content length is -1 when unknown. It is then passed as total to the listener
            // unchanged, and only the running check below enforces the cap.
            long total = connection.getContentLengthLong();
            if (total > MAX_BODY) {
                throw new Response.ResponseTooBigException();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // The check runs after each chunk, so up to one buffer beyond MAX_BODY can be held
                // before the exception.
                if (out.size() > MAX_BODY) {
                    throw new Response.ResponseTooBigException();
                }
                if (request.getReceiveListener() != null) {
                    // The listener gets the bytes read so far after every chunk, e.g. 8192, then
                    // 16384, when reads fill the buffer.
                    request.getReceiveListener().onReceive(out.size(), total);
                }
            }
            response.setContent(out.toByteArray());
        } finally {
            in.close();
        }
        return response;
    }

    private static void drain(HttpURLConnection connection) throws IOException {
        // This makes the same stream choice as read, so a 4xx or 5xx body is drained from the
        // error stream.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            try {
                ByteStreams.copy(in, ByteStreams.nullOutputStream());
            } finally {
                in.close();
            }
        }
    }

    private static String basic(String username, String password) {
        // A null password becomes empty, so user bob encodes "bob:". getBytes turns characters
        // outside ISO-8859-1 into '?'.
        return "Basic " + BaseEncoding.base64().encode(
                (username + ":" + (password == null ? "" : password)).getBytes(Charsets.ISO_8859_1));
    }
}
