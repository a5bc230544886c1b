/*
 * Stand-in for the product's web application (every browser.*.url setting), which this machine does
 * not have. One small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver, no libraries):
 *
 *   java stubs/WebAppStandIn.java [port]          (default port 8123; run from the repository root,
 *                                                 or pass -Dstubs.web=<dir> for the page folder)
 *
 * Settings that point the program at it (port 8123):
 *   browser.workflow.url = http://127.0.0.1:8123/workflow      -> workflow/builder.html, extractor.html, gif.html
 *   browser.barn.url     = http://127.0.0.1:8123/barn          -> barn/owl.html
 *   browser.start.url    = http://127.0.0.1:8123/start.html
 *   browser.data.url     = http://127.0.0.1:8123/data/         -> data/set/?mode=loadSource&source=<guid>
 *   browser.api.url      = http://127.0.0.1:8123/
 *   browser.js.url       = http://127.0.0.1:8123/js/builder.js (the builder page script)
 *
 * It serves the files under stubs/web (a path that names no file there is served by its last segment,
 * so any prefix such as /workflow/ or /barn/v1/ works), the "my data" page (data/mine?id=) and the
 * data-set page (set/?mode=loadSource&source=), and the endpoints the program calls:
 *   GET  store/data/_html?url=U[&postData=P]   fetches U (POST when postData) and shows a JSON or XML
 *                                              answer as HTML (HTML answers pass through, others in <pre>)
 *   GET  store/data/<guid>/_query?input/webpage/url=U
 *                                              401 without the AUTH cookie (or _apikey parameter), 403
 *                                              with a wrong one, else a Page JSON made from the fetched U
 *                                              (rows of its first table, else one row {title, url})
 *   GET  /~img/<url-encoded url>               image proxy
 *   POST/PUT /upload[/...]                     target of the command-line crawl (each Page as JSON, with
 *                                              _user/_apikey): same auth as _query, accepts any body
 *   GET  /uploads                              lists what was uploaded since start
 *   GET  /login, /logout                       set / clear the AUTH cookie (value: -Dauth.token, default
 *                                              "stand-in")
 *   GET  /site/data.json                       a sample JSON answer (sample pages: stubs/web/site/)
 * Other URLs are fetched only as the proxy of a user request (_html, _query, /~img/).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WebAppStandIn {

    static final String TOKEN = System.getProperty("auth.token", "stand-in");
    static final Path WEB = webDir();
    static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(20)).build();
    static final Deque<String> UPLOADS = new ConcurrentLinkedDeque<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebAppStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Web application stand-in on http://127.0.0.1:" + port + "/ serving " + WEB.toAbsolutePath());
    }

    static Path webDir() {
        String dir = System.getProperty("stubs.web");
        if (dir != null) return Path.of(dir);
        return Files.isDirectory(Path.of("stubs", "web")) ? Path.of("stubs", "web") : Path.of("web");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            // the request target as sent (a path starting with // is not an authority here)
            String target = ex.getRequestURI().toString().replaceFirst("(?i)^https?://[^/]*", "");
            int qi = target.indexOf('?');
            String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/{2,}", "/");
            Map<String, String> q = query(qi < 0 ? null : target.substring(qi + 1));
            String method = ex.getRequestMethod();
            Matcher m;
            if (path.startsWith("/~img/")) {
                image(ex, URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8));
            } else if (path.endsWith("/store/data/_html")) {
                send(ex, 200, "text/html; charset=utf-8", apiHtml(q.get("url"), q.get("postData")));
            } else if ((m = Pattern.compile("/store/data/([^/]+)/_query$").matcher(path)).find()) {
                remoteQuery(ex, m.group(1), q);
            } else if (path.startsWith("/upload") && (method.equals("POST") || method.equals("PUT"))) {
                if (authorized(ex, q)) upload(ex);
            } else if (path.equals("/console-log") && method.equals("POST")) {
                // the consoles of the stand-in pages mirror their lines here (for a look without a screen)
                System.out.println("[console] " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 204, "text/plain", new byte[0]);
            } else if (path.equals("/uploads")) {
                StringBuilder b = new StringBuilder("<!DOCTYPE html><title>Uploads</title><h1>Uploads since start</h1>");
                for (String u : UPLOADS) b.append("<pre>").append(esc(u)).append("</pre><hr>");
                send(ex, 200, "text/html; charset=utf-8", b.toString());
            } else if (path.equals("/login")) {
                ex.getResponseHeaders().add("Set-Cookie", "AUTH=" + TOKEN + "; Path=/");
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><title>Signed in</title><p>Signed in: the AUTH cookie is set for this host. <a href=\"/start.html\">Start page</a></p>");
            } else if (path.equals("/logout")) {
                ex.getResponseHeaders().add("Set-Cookie", "AUTH=; Path=/; Max-Age=0");
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><title>Signed out</title><p>Signed out. <a href=\"/start.html\">Start page</a></p>");
            } else if (path.equals("/site/data.json")) {
                // sample JSON answer for trying the API-mode capture (JSON files cannot carry the header comment)
                send(ex, 200, "application/json", "{\"query\": \"lamps\", \"total\": 3, \"items\": ["
                        + "{\"name\": \"Red lamp\", \"price\": 12.5, \"tags\": [\"red\", \"small\"]},"
                        + "{\"name\": \"Blue lamp\", \"price\": 14.0, \"tags\": [\"blue\"]},"
                        + "{\"name\": \"Green lamp\", \"price\": 9.99, \"tags\": []}]}");
            } else if (path.endsWith("/data/mine")) {
                file(ex, WEB.resolve("data-mine.html"));
            } else if (path.endsWith("/set/") || path.endsWith("/set")) {
                file(ex, WEB.resolve("data-set.html"));
            } else {
                String rel = URLDecoder.decode(path, StandardCharsets.UTF_8).replaceFirst("^/+", "");
                if (rel.isEmpty()) rel = "start.html";
                Path p = WEB.resolve(rel).normalize();
                if (!p.startsWith(WEB) || !Files.isRegularFile(p))
                    p = WEB.resolve(rel.substring(rel.lastIndexOf('/') + 1)).normalize();
                if (p.startsWith(WEB) && Files.isRegularFile(p)) file(ex, p);
                else send(ex, 404, "text/plain; charset=utf-8", "Not found: " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", "Stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- remote crawl: Page JSON -------------------------------------------------------------

    /** True when the request carries the token (AUTH cookie, or _apikey parameter of the command-line crawl); else answers 401/403. */
    static boolean authorized(HttpExchange ex, Map<String, String> q) throws IOException {
        String auth = q.get("_apikey");
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (auth == null && cookies != null) {
            Matcher m = Pattern.compile("(?:^|;)\\s*AUTH=([^;]*)").matcher(cookies);
            if (m.find()) auth = m.group(1).trim();
        }
        if (auth == null || auth.isEmpty()) {
            send(ex, 401, "application/json", "{\"errorType\":\"UnauthorizedException\",\"error\":\"Not signed in\"}");
            return false;
        }
        if (!auth.equals(TOKEN)) {
            send(ex, 403, "application/json", "{\"errorType\":\"UnauthorizedException\",\"error\":\"Bad credentials\"}");
            return false;
        }
        return true;
    }

    static void remoteQuery(HttpExchange ex, String guid, Map<String, String> q) throws IOException {
        if (!authorized(ex, q)) return;
        String url = q.get("input/webpage/url");
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("guid", UUID.randomUUID().toString());
        if (guid.matches("[0-9a-fA-F-]{36}")) page.put("connectorGuid", guid);
        page.put("pageUrl", url);
        if (url == null || !url.matches("(?i)https?://.*")) {
            page.put("errorType", "InputException");
            page.put("error", "InputException: no input/webpage/url");
        } else {
            try {
                HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() >= 400) {
                    page.put("errorType", r.statusCode() == 404 ? "NotFoundException" : "ServerErrorException");
                    page.put("error", "HTTP " + r.statusCode());
                } else {
                    List<Map<String, Object>> rows = rowsOf(r.body(), url);
                    page.put("title", titleOf(r.body()));
                    page.put("offset", 0);
                    page.put("page", 1);
                    page.put("results", rows);
                    page.put("resultsReturned", rows.size());
                    page.put("totalResults", rows.size());
                }
            } catch (Exception e) {
                page.put("errorType", "UnexpectedErrorException");
                page.put("error", "UnexpectedErrorException: " + e);
            }
        }
        send(ex, 200, "application/json", json(page));
    }

    static String titleOf(String html) {
        Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        return m.find() ? text(m.group(1)) : null;
    }

    /** Rows of the first table with a data row (header cells give the keys), else one row {title, url}. */
    static List<Map<String, Object>> rowsOf(String html, String url) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Matcher t = Pattern.compile("(?is)<table\\b.*?</table>").matcher(html);
        while (t.find() && rows.isEmpty()) {
            List<String> keys = new ArrayList<>();
            for (String tr : t.group().split("(?i)<tr\\b")) {
                if (!tr.matches("(?is).*<t[hd]\\b.*")) continue;
                String[] cells = tr.split("(?i)<t[hd]\\b[^>]*>");
                boolean header = !tr.matches("(?is).*<td\\b.*");
                List<String> values = new ArrayList<>();
                for (int i = 1; i < cells.length; i++) values.add(text(cells[i]));
                if (header && keys.isEmpty()) { keys.addAll(values); continue; }
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < values.size(); i++)
                    row.put(i < keys.size() && !keys.get(i).isEmpty() ? keys.get(i) : "column" + (i + 1), values.get(i));
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("title", titleOf(html));
            row.put("url", url);
            rows.add(row);
        }
        return rows;
    }

    static String text(String html) {
        String s = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ").replaceAll("(?s)<[^>]*>", " ");
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "amp" -> "&"; case "lt" -> "<"; case "gt" -> ">"; case "quot" -> "\""; case "apos" -> "'"; case "nbsp" -> " ";
                default -> new String(Character.toChars(e.startsWith("#x") || e.startsWith("#X")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString().replaceAll("[\\s\u00A0]+", " ").trim();
    }

    // ---- API-mode capture: JSON / XML as HTML --------------------------------------------------

    static String apiHtml(String url, String postData) throws Exception {
        if (url == null || !url.matches("(?i)https?://.*"))
            return page("No URL", "<p>Missing or unsupported <code>url</code> parameter.</p>");
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        if (postData != null) {
            String t = postData.trim();
            rb.header("Content-Type", t.startsWith("{") || t.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
            rb.POST(HttpRequest.BodyPublishers.ofString(postData));
        }
        HttpResponse<byte[]> r = CLIENT.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
        String type = r.headers().firstValue("Content-Type").orElse("").toLowerCase();
        String body = new String(r.body(), StandardCharsets.UTF_8);
        String t = body.trim();
        String content;
        if (type.contains("json") || ((t.startsWith("{") || t.startsWith("[")) && !type.contains("html"))) {
            content = renderJson(new JsonReader(t).value());
        } else if (type.contains("xml") || t.startsWith("<?xml")) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            content = renderXml(f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body())).getDocumentElement());
        } else if (type.contains("html")) {
            // relative links and images of the page resolve against the fetched URL
            String base = "<base href=\"" + esc(url) + "\">";
            Matcher head = Pattern.compile("(?i)<head[^>]*>").matcher(body);
            return head.find() ? body.substring(0, head.end()) + base + body.substring(head.end()) : base + body;
        } else {
            content = "<pre>" + esc(body) + "</pre>";
        }
        return page(url, content);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    @SuppressWarnings("unchecked")
    static String renderJson(Object v) {
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("<table class=\"object\">");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                b.append("<tr><th>").append(esc(e.getKey())).append("</th><td>").append(renderJson(e.getValue())).append("</td></tr>");
            return b.append("</table>").toString();
        }
        if (v instanceof List) {
            List<Object> list = (List<Object>) v;
            boolean objects = !list.isEmpty() && list.stream().allMatch(o -> o instanceof Map);
            if (objects) {
                Set<String> keys = new LinkedHashSet<>();
                for (Object o : list) keys.addAll(((Map<String, Object>) o).keySet());
                StringBuilder b = new StringBuilder("<table class=\"array\"><tr>");
                for (String k : keys) b.append("<th>").append(esc(k)).append("</th>");
                b.append("</tr>");
                for (Object o : list) {
                    b.append("<tr>");
                    for (String k : keys) b.append("<td>").append(renderJson(((Map<String, Object>) o).get(k))).append("</td>");
                    b.append("</tr>");
                }
                return b.append("</table>").toString();
            }
            StringBuilder b = new StringBuilder("<ol class=\"array\">");
            for (Object o : list) b.append("<li>").append(renderJson(o)).append("</li>");
            return b.append("</ol>").toString();
        }
        return v == null ? "" : esc(String.valueOf(v));
    }

    static String renderXml(Element e) {
        StringBuilder b = new StringBuilder("<table class=\"element\"><caption>").append(esc(e.getTagName())).append("</caption>");
        NamedNodeMap atts = e.getAttributes();
        for (int i = 0; i < atts.getLength(); i++)
            b.append("<tr><th>@").append(esc(atts.item(i).getNodeName())).append("</th><td>").append(esc(atts.item(i).getNodeValue())).append("</td></tr>");
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                Element ce = (Element) c;
                boolean leaf = ce.getAttributes().getLength() == 0 && ce.getElementsByTagName("*").getLength() == 0;
                b.append("<tr><th>").append(esc(ce.getTagName())).append("</th><td>")
                        .append(leaf ? esc(ce.getTextContent().trim()) : renderXml(ce)).append("</td></tr>");
            } else if ((c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) && !c.getNodeValue().isBlank()) {
                b.append("<tr><th>#text</th><td>").append(esc(c.getNodeValue().trim())).append("</td></tr>");
            }
        }
        return b.append("</table>").toString();
    }

    /** A small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers/strings/booleans as they are. */
    static final class JsonReader {
        final String s;
        int i;

        JsonReader(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}'); return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']'); return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw new IllegalArgumentException("Bad JSON at " + i);
            return s.substring(st, i);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        default -> b.append(e);
                    }
                } else b.append(c);
            }
            i++;
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("Expected " + c + " at " + i);
            i++;
        }
    }

    @SuppressWarnings("unchecked")
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (List<Object>) v) {
                if (b.length() > 1) b.append(',');
                b.append(json(o));
            }
            return b.append(']').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == '&') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    // ---- image proxy, upload target ------------------------------------------------------------

    static void image(HttpExchange ex, String url) throws IOException {
        if (!url.matches("(?i)https?://.*")) {
            send(ex, 400, "text/plain", "Bad image URL");
            return;
        }
        try {
            HttpResponse<byte[]> r = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            send(ex, r.statusCode(), r.headers().firstValue("Content-Type").orElse("application/octet-stream"), r.body());
        } catch (Exception e) {
            send(ex, 502, "text/plain", "Image fetch failed: " + e);
        }
    }

    static void upload(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ((enc != null && enc.contains("gzip")) || (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                // not gzip after all: keep the bytes
            }
        }
        String text = new String(body, StandardCharsets.UTF_8);
        UPLOADS.addFirst(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)\n"
                + (text.length() > 2000 ? text.substring(0, 2000) + "…" : text));
        while (UPLOADS.size() > 20) UPLOADS.removeLast();
        System.out.println("Upload " + ex.getRequestURI() + ": " + body.length + " bytes");
        send(ex, 200, "application/json", "{\"status\":\"ok\",\"bytes\":" + body.length + "}");
    }

    // ---- plumbing ------------------------------------------------------------------------------

    static void file(HttpExchange ex, Path p) throws IOException {
        String n = p.getFileName().toString();
        String type = n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".js") ? "application/javascript; charset=utf-8"
                : n.endsWith(".css") ? "text/css; charset=utf-8"
                : n.endsWith(".json") ? "application/json; charset=utf-8"
                : n.endsWith(".xml") ? "application/xml; charset=utf-8"
                : n.endsWith(".svg") ? "image/svg+xml"
                : n.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(p));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
