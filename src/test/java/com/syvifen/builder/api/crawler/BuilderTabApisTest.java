/*
 * A real builder tab is opened against a local HttpServer. The server serves the wizard and
 * extractor page, a cookie-manager page for the control browser, a small site of ITEMS item pages,
 * a dialog page and a JSON query endpoint that checks an AUTH cookie. Each test calls an API from
 * the wizard page through send and result and reads the events that page scripts record in
 * window.ev. The numbered tests share state: test 2 calls setup and keeps the default-config event
 * as ev0, which run copies for every later crawl, and tests 3 to 6 build on the crawler left by
 * earlier ones. Save dialogs are answered with java.awt.Robot keystrokes after a fixed wait, so
 * they need a display with keyboard focus. The unnumbered tests are placed after the numbered ones
 * by the order-annotation orderer.
 */
package com.syvifen.builder.api.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.browser.BrowserWindow;
import app.browser.BuilderBrowser;
import app.browser.MainWindow;
import app.browser.ScriptLoader;
import app.crawl.CrawlConfig;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import converter.CrawlConfigConverter;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import crawl.CrawlLauncher;

/**
 * The crawler, cookie, io and dialog APIs as a builder tab registers them in its wizard page, called
 * from that page through the bridge (real SWT browsers: run under xvfb-run). Save dialogs are
 * answered by typing a path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuilderTabApisTest {
    /**
     * This fixed id is used both in the query endpoint's path and in the setup call, and the
     * export test expects it back as the connector guid.
     */
    static final UUID GUID = UUID.fromString("6a1f8a1e-7a4e-4c3b-9a0e-4f5b1c2d3e4f");
    /**
     * The list page links this many item pages, so it is also the expected count of crawled rows
     * and of CSV data lines.
     */
    static final int ITEMS = 5;
    /** Wizard and extractor pages: keep the io-crawler-* events and the last posted message. */
    static final String PAGE = "<script>window.ev=[];['default-config','cols','stats','rows','logs','error','stop','auth-fail']"
            + ".forEach(function(n){document.addEventListener('io-crawler-'+n,function(e){ev.push([n,e.detail]);});});"
            + "addEventListener('message',function(e){window.msg=e.data;});</script>";
    /** Stand-in for the engine's cookie manager in the control browser: the cookies of window.jar. */
    static final String CONTROL = "<script>window.jar=[];window.Components={interfaces:{},classes:{"
            + "'@mozilla.org/cookiemanager;1':{getService:function(){return{getCookiesFromHost:function(){var a=jar.slice();"
            + "return{hasMoreElements:function(){return a.length>0;},getNext:function(){var c=a.shift();"
            + "return{QueryInterface:function(){return c;}};}};}};}},'@mozilla.org/network/io-service;1':"
            + "{getService:function(){return{newURI:function(u){return{host:u};}};}}}};</script>";

    /**
     * These are static because one server, display and tab are opened once in open() and shared by
     * all tests.
     */
    static HttpServer server;
    static String base, start;
    static Display display;
    static BuilderBrowser tab;
    static Browser wizard, extractor, control;
    static File dir;

    @BeforeAll
    static void open() throws Exception {
        dir = java.nio.file.Files.createTempDirectory("crawlapi").toFile();
        // Port 0 lets the system choose a free port, and the base URL is read back from the
        // server's address after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
            String body = "", cookie = exchange.getRequestHeaders().getFirst("Cookie");
            int status = 200;
            if (path.startsWith("/wf/")) {
                body = PAGE;
            } else if (path.equals("/control.html")) {
                body = CONTROL;
            } else if (path.equals("/site/list.html")) {
                // The relative links resolve to /site/item/1.html through /site/item/5.html, which
                // the crawler is expected to follow.
                for (int i = 1; i <= ITEMS; i++) body += "<a href='item/" + i + ".html'>" + i + "</a>";
            } else if (path.startsWith("/site/item/")) {
                // Non-digits are removed from the path, so /site/item/3.html gives "3", and that
                // page shows "Item 3" with the price "3.5".
                String n = path.replaceAll("\\D", "");
                body = "<div class='item'><h1>Item " + n + "</h1><span>" + n + ".5</span></div>";
            } else if (path.equals("/site/dialog.html")) {
                // On load the dialog page posts {hi:'there'} to its opener and closes itself.
                body = "<script>onload=function(){dialog.message({hi:'there'},'*');dialog.close();}</script>";
            } else if (path.equals("/store/data/" + GUID + "/_query")) {
                // Everything up to and including input/webpage/url= is stripped from the raw
                // query, and the rest is URL-decoded as the requested page URL.
                String url = URLDecoder.decode(query.replaceAll(".*input/webpage/url=", ""), "UTF-8");
                // The request succeeds only if AUTH=good is a whole cookie, either first or after
                // "; ". So "other=x; AUTH=good" gets 200, while "AUTH=bad" or no Cookie header
                // gets 401.
                status = cookie != null && cookie.matches("(.*; )?AUTH=good(;.*)?") ? 200 : 401;
                // The single result is named "Remote " plus the last path segment of the requested
                // URL, which later tests look for.
                body = "{\"pageUrl\":\"" + url + "\",\"results\":[{\"name\":\"Remote " + url.replaceAll(".*/", "") + "\"}]}";
            } else if (path.endsWith(".js")) {
                body = "window.builderScript=1;";
            } else {
                status = 404;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/store") ? "application/json" : "text/html");
            // HttpExchange treats -1 as "no body", so the unknown paths that get 404 send headers
            // only.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        start = base + "/site/list.html";
        // The browser.*.url properties all point at this server and are set before the UI and
        // window are created.
        for (String[] s : new String[][] {{"workflow", "/wf"}, {"barn", "/barn"}, {"api", "/api/"}, {"data", "/data/"},
                {"start", "/start.html"}, {"js", "/builder.js"}}) {
            System.setProperty("browser." + s[0] + ".url", base + s[1]);
        }
        display = SwtUI.run().getDisplay();
        final BrowserWindow window = new BrowserWindow(null, "test", null);
        ScriptLoader.loadScriptAsync();
        window.display = display;
        // getScript may throw before the async load finishes, so a RuntimeException counts as "not
        // ready yet" instead of failing the wait.
        waitFor("builder script", () -> {
            try {
                return ScriptLoader.getScript() != null;
            } catch (RuntimeException e) {
                return false;
            }
        });
        ui(() -> {
            MainWindow tabs = new MainWindow();
            tabs.open(null);
            // The window's private tabs field is filled by reflection with a freshly opened
            // MainWindow, so openUrl has somewhere to open the tab.
            Field field = BrowserWindow.class.getDeclaredField("tabs");
            field.setAccessible(true);
            field.set(window, tabs);
            // The control browser loads CONTROL, so cookie reads done through it see window.jar.
            control = window.controlBrowser = new Browser(new Shell(display), SWT.NONE);
            control.setUrl(base + "/control.html");
            return tab = (BuilderBrowser) window.openUrl(base + "/wf/builder.html");
        });
        // The tab is usable only once it has a crawlerApi and a secondary browser; the second is
        // fetched on the UI thread.
        waitFor("builder tab", () -> tab.crawlerApi != null && ui(tab::getSecondaryBrowser) != null);
        wizard = ui(tab::getMainBrowser);
        extractor = ui(tab::getSecondaryBrowser);
        // The wait lasts until the injected crawler object exists in the wizard and each page's
        // recording script has run.
        waitFor("pages", () -> Boolean.TRUE.equals(js(wizard, "return typeof crawler=='object'&&!!window.ev"))
                && Boolean.TRUE.equals(js(extractor, "return !!window.ev")) && Boolean.TRUE.equals(js(control, "return !!window.jar")));
    }

    @AfterAll
    static void close() {
        // The crawler is stopped and every shell disposed on the UI thread before the server goes
        // away.
        ui(() -> {
            tab.crawlerApi.stop();
            for (Shell shell : display.getShells()) shell.dispose();
            return null;
        });
        server.stop(0);
    }

    static <T> T ui(Callable<T> callable) {
        try {
            // The callable runs on the display thread while the caller blocks on the future, and
            // any failure is rethrown unchecked.
            return BrowserWindow.callOnDisplay(callable).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object js(Browser browser, String body) {
        return ui(() -> browser.evaluate(body));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polling runs every 50 ms with a 30-second limit, after which the assertion fails with
        // the description given.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Starts api.method(args…, callback) in the wizard page. */
    static void send(String method, String args) {
        // window.res is cleared first so result() cannot read an earlier answer. An undefined
        // result is stored as null, so the parsed list always has two entries.
        js(wizard, "window.res=null;" + method + "(" + (args.isEmpty() ? "" : args + ",")
                + "function(e,r){window.res=JSON.stringify([e,r===undefined?null:r]);});return true;");
    }

    /** The [error, result] the callback of the last send got. */
    static List<?> result() throws InterruptedException {
        waitFor("callback", () -> js(wizard, "return window.res") != null);
        return BrowserWindow.getSerializer().fromJson((String) js(wizard, "return window.res"), List.class);
    }

    static List<?> call(String method, String args) throws InterruptedException {
        send(method, args);
        return result();
    }

    static List<?> events(Browser browser, String name) {
        // Only the details of events with the given name are returned, in the order they were
        // fired.
        return BrowserWindow.getSerializer().fromJson((String) js(browser, "return JSON.stringify(ev.filter(function(e)"
                + "{return e[0]=='" + name + "';}).map(function(e){return e[1];}))"), List.class);
    }

    static int rows() {
        return tab.crawlerApi.stats.getRows().get();
    }

    /** Answers the save dialog that is opening. */
    static void type(String path) throws Exception {
        // The fixed five-second pause gives the native dialog time to open and take focus. The
        // trailing newline confirms the typed path.
        Thread.sleep(5000);
        Robot robot = new Robot();
        for (char c : (path + "\n").toCharArray()) {
            // '/' and '.' get explicit key codes, and every other character uses its extended key
            // code.
            int key = c == '/' ? KeyEvent.VK_SLASH : c == '.' ? KeyEvent.VK_PERIOD : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
    }

    /** A crawl of the list page from the configuration the page was given at setup. */
    static void run(String settings) throws InterruptedException {
        // The copy of ev0 is deep, so each run starts from the setup defaults; settings run last
        // and can override them, for example c.pause=1. This needs test 2 to have stored ev0.
        js(wizard, "ev.length=0;var c=JSON.parse(JSON.stringify(ev0));c.advancedMode=true;c.startUrls=['" + start + "'];"
                + "c.local=true;c.pause=0;" + settings + ";window.cfg=c;return true;");
        js(extractor, "ev.length=0;return true;");
        // The run callback gets no error and no result, and the crawl itself continues after that.
        assertEquals(Arrays.asList(null, null), call("crawler.run", "cfg"));
    }

    @Test
    @Order(1)
    void nothingToPauseStopOrHandOverBeforeACrawl() throws Exception {
        // The marker values show that getFile resets dataViewGz and dataViewHash to null when
        // there has been no crawl.
        js(wizard, "window.dataViewGz='old';return true;");
        assertEquals(Arrays.asList(null, null), call("crawler.pause", ""));
        // stop answers false when no crawl is running, while the pause call still succeeds.
        assertEquals(Arrays.asList(null, false), call("crawler.stop", ""));
        assertEquals(Arrays.asList(null, true), call("crawler.getFile", ""));
        assertEquals("null null", js(wizard, "return dataViewGz+' '+dataViewHash"));
        // the first run fails before any setup
        call("crawler.run", "{startUrls:['" + start + "']}");
        // Both runs report through error events rather than through their callbacks, so the wait
        // counts events. The second error lists every validation failure, and the space in "no
        // url" appears as "no+url".
        call("crawler.run", "{advancedMode:true,startUrls:['no url']}");
        waitFor("errors", () -> events(wizard, "error").size() == 2);
        assertTrue(events(wizard, "error").get(0).toString().startsWith("There was an error: "));
        assertEquals("Bad start URL: no+url<br/>No crawl URL templates<br/>No data URL templates", events(wizard, "error").get(1));
    }

    @Test
    @Order(2)
    void localCrawlSendsEventsAndWritesOutputAndLog() throws Exception {
        Scraper scraper = new Scraper();
        scraper.setResultXPaths(Arrays.asList("//div[@class='item']"));
        // A mutable list is used because the result pipeline is passed on to the tab, which may
        // change it.
        scraper.setResultPipeline(new ArrayList<>(Arrays.asList(property("name", "h1"), property("price", "span"))));
        WebQueryConfiguration compiled = new WebQueryConfiguration();
        compiled.setExtraction(scraper);
        WebQueryUncompiledConfiguration uncompiled = new WebQueryUncompiledConfiguration();
        List<Page> examples = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            examples.add(new Page());
            examples.get(i - 1).setPageUrl(base + "/site/item/" + i + ".html");
        }
        uncompiled.setPageExamples(examples);
        ConnectorVersion.Schema schema = new ConnectorVersion.Schema();
        schema.setOutputProperties(Arrays.asList(ConnectorVersion.IO.string("name"), ConnectorVersion.IO.string("price")));
        // setup fires the default-config event in the wizard, and that detail is kept as ev0 for
        // every later run.
        tab.crawlerApi.setup(GUID, schema, compiled, uncompiled);
        waitFor("default config", () -> !events(wizard, "default-config").isEmpty());
        js(wizard, "window.ev0=ev.filter(function(e){return e[0]=='default-config';})[0][1];return true;");

        // The path typed into the save dialog comes back unchanged as the callback result.
        send("crawler.chooseOutputFile", "");
        type(dir + "/out.csv");
        String output = (String) result().get(1);
        assertEquals(dir + "/out.csv", output);
        String log = dir + "/log.tsv";
        run("c.outputFile='" + output + "';c.logFile='" + log + "'");
        waitFor("stop", () -> !events(wizard, "stop").isEmpty());
        // stop still answers true after the crawl has ended on its own with a stop event.
        assertEquals(Arrays.asList(null, true), call("crawler.stop", ""));

        // Exactly one cols event is expected, listing the schema's output names.
        assertEquals(Arrays.asList(Arrays.asList("name", "price")), events(wizard, "cols"));
        List<Object> shown = new ArrayList<>();
        // rows events carry batches, so they are joined before counting; only the ITEMS item pages
        // yield rows.
        for (Object rows : events(extractor, "rows")) shown.addAll((List<?>) rows);
        assertEquals(ITEMS, shown.size());
        assertTrue(shown.toString().contains("Item 3"), shown.toString());
        for (Browser browser : new Browser[] {wizard, extractor}) {
            List<?> stats = events(browser, "stats");
            // The last stats event in each page must report all ITEMS rows.
            assertEquals(ITEMS, ((Map<?, ?>) stats.get(stats.size() - 1)).get("rows"));
        }
        assertFalse(events(extractor, "logs").isEmpty());
        String csv = Files.toString(new File(output), Charsets.UTF_8);
        // The CSV uses CRLF line ends and a header, so it splits into ITEMS + 1 lines; the price
        // comes from the span text, for example "3.5".
        assertTrue(csv.startsWith("name,price\r\n") && csv.contains("Item 3,3.5\r\n"), csv);
        assertEquals(ITEMS + 1, csv.split("\r\n").length);
        String tsv = Files.toString(new File(log), Charsets.UTF_8);
        // The log is tab-separated, with a CONVERT line for each converted page URL.
        assertTrue(tsv.contains("CONVERT\t1\t" + base + "/site/item/3.html"), tsv);

        // The data file's MD5 is Base64-encoded for comparison. A simple File constructor is
        // defined in the wizard so getFile can build its value there.
        String md5 = BaseEncoding.base64().encode(Files.hash(tab.crawlerApi.dataFile, Hashing.md5()).asBytes());
        js(wizard, "window.File=function(path){this.path=path;};return true;"); // the engine's File(path)
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList(null, true), call("crawler.getFile", ""));
            assertEquals(md5, js(wizard, "return dataViewHash"), "the hash of the data file, each time it is asked for");
        }
    }

    static Scraper.PipelineStageConfig property(String name, String xpath) {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("property", name);
        cfg.put("xpaths", Collections.singletonList(xpath));
        // Each stage's configuration holds the property name and a one-element xpath list.
        return new Scraper.PipelineStageConfig().setConfiguration(cfg);
    }

    @Test
    @Order(3)
    void pauseHoldsTheCrawlResumeGoesOnStopEndsIt() throws Exception {
        // A pause setting and a single connection slow the crawl enough that it can be paused
        // partway.
        run("c.pause=1;c.connections=1");
        waitFor("a row", () -> rows() > 0);
        assertEquals(Arrays.asList(null, null), call("crawler.pause", ""));
        Thread.sleep(2500);
        int paused = rows();
        Thread.sleep(2500);
        // While paused, the row count must stay the same over 2.5 seconds and stay below ITEMS.
        assertEquals(paused, rows());
        assertTrue(paused < ITEMS);
        call("crawler.resume", "");
        waitFor("rows after resume", () -> rows() > paused);
        assertEquals(Arrays.asList(null, true), call("crawler.stop", ""));
        int stopped = rows();
        Thread.sleep(2500);
        assertEquals(stopped, rows());
        // A crawl stopped by the call stays frozen and fires no stop event; ev was cleared by run,
        // so any stop event would show.
        assertTrue(stopped < ITEMS && events(wizard, "stop").isEmpty());
    }

    @Test
    @Order(4)
    void remoteCrawlAsksTheDataApiWithTheAuthCookie() throws Exception {
        // With AUTH=bad the query endpoint answers 401, which should fire auth-fail and leave the
        // crawler paused.
        js(control, "jar=[{name:'AUTH',value:'bad'}];return true;");
        run("c.local=false;c.pause=1;c.connections=1");
        waitFor("auth-fail", () -> !events(wizard, "auth-fail").isEmpty());
        assertTrue(tab.crawlerApi.paused);
        // AUTH=good placed after another cookie still matches the server's pattern, so the resumed
        // crawl gets 200 and rows named "Remote ".
        js(control, "jar=[{name:'other',value:'x'},{name:'AUTH',value:'good'}];return true;");
        call("crawler.resume", "");
        waitFor("stop", () -> !events(wizard, "stop").isEmpty());
        assertTrue(events(extractor, "rows").toString().contains("Remote "));
        assertEquals(Arrays.asList(null, true), call("crawler.stop", ""));
    }

    @Test
    @Order(5)
    void exportWritesTheCommandLineConfiguration() throws Exception {
        // Any crawl still running is stopped first, and the callback's answer is not checked.
        call("crawler.stop", "");
        send("crawler.export", "{advancedMode:false,startUrls:['" + start + "'],maxDepth:3,destination:'JSON',local:true}");
        // ".json" is appended to the typed name. readConfig is private, so it is reached by
        // reflection.
        type(dir + "/export");
        File file = new File(dir, "export.json");
        waitFor("export", file::exists);
        Method read = CrawlLauncher.class.getDeclaredMethod("readConfig", File.class);
        read.setAccessible(true);
        CliCrawlerConfig config = (CliCrawlerConfig) read.invoke(null, file);
        assertEquals(GUID, config.getConnectorGuid());
        // The exported file is expected to be non-local and to have 3 connections even though the
        // request asked for local and gave no connection count.
        assertFalse(config.isLocal());
        assertEquals(Collections.singleton(start), config.getStartUrls());
        assertEquals(3, config.getMaxDepth());
        assertEquals(3, config.getConnections());
        CrawlConfig cfg = CrawlConfigConverter.toCrawlConfig(config);
        // The data URL pattern is expected to match item 9, a page the site does not have, so it
        // is a pattern, not a list of crawled URLs.
        assertTrue(cfg.dataUrlRegexp.matcher(base + "/site/item/9.html").matches());
        assertTrue(cfg.crawlUrlRegexp.matcher(start).matches());
    }

    @Test
    @Order(6)
    void saveLocallyWritesTheCrawlData() throws Exception {
        send("crawler.saveLocally", "'Too large to upload','Crawl'");
        // The first keystrokes are only Enter, then the path is typed for the save dialog.
        type("");
        type(dir + "/saved");
        assertEquals(Arrays.asList(null, true), result());
        DataView view = BrowserWindow.getSerializer().fromJson(
                Files.toString(new File(dir, "saved.json"), Charsets.UTF_8), DataView.class);
        // The saved view is expected to hold the pages of the remote crawl from test 4.
        assertTrue(view.getTiles().get(0).getResults().get(0).getPages().toString().contains("Remote "));
    }

    @Test
    void cookiesAreSetReadAndClearedPerUrl() throws Exception {
        String url = "'" + base + "/a/x.html?q=1'";
        // Two Set-Cookie texts separated by a blank line are applied for the URL: a limited to /a
        // and b for / with HttpOnly.
        assertEquals(Arrays.asList(null, true), call("cookie.set", url + ",'a=1; Path=/a\\n\\nb=2; Path=/; HttpOnly'"));
        // With the second argument true, a URL under /a returns both cookies, including HttpOnly
        // b.
        assertEquals(Arrays.asList(null, "a=1; b=2"), call("cookie.get", "'" + base + "/a/y?q=a b',true"));
        assertEquals(Arrays.asList(null, "a=1"), call("cookie.get", url + ",false"));
        assertEquals(Arrays.asList(null, ""), call("cookie.get", "'http://localhost:1/a/x.html',false"));
        assertEquals(Arrays.asList(null, true), call("cookie.clear", ""));
        assertEquals(Arrays.asList(null, ""), call("cookie.get", url + ",false"));
    }

    @Test
    void writeSavesTheWizardVariableToTheChosenFile() throws Exception {
        // the engine's file writing, as the Gecko calls of io.write see it: [path, text] into window.written
        js(wizard, "window.v='from the wizard';window.cb=function(s){window.done=s;};window.Components={interfaces:{},"
                + "classes:new Proxy({},{get:function(){return{createInstance:function(){return{initWithPath:function(p){this.path=p;},"
                + "convertToInputStream:function(t){return t;}};}};}}),utils:{'import':function(){window.FileUtils="
                + "{openSafeFileOutputStream:function(f){return f.path;}};window.NetUtil={asyncCopy:function(i,o,cb){"
                + "window.written=[o,i];cb(0);}};}}};return true;");
        // The arguments are the wizard variable name, a file filter and the name of the callback;
        // the ".txt" from the filter is added to the typed path.
        send("io.write", "'v','*.txt','cb'");
        type(dir + "/v");
        assertEquals(Arrays.asList(null, true), result());
        // The text is written to the chosen path, and the named callback receives 0 from the copy.
        assertEquals("[\"" + dir + "/v.txt\",\"from the wizard\"] 0", js(wizard, "return JSON.stringify(written)+' '+done"));
        send("io.write", "'v','*.txt','cb'");
        Thread.sleep(5000);
        new Robot().keyPress(KeyEvent.VK_ESCAPE); // the dialog is cancelled
        new Robot().keyRelease(KeyEvent.VK_ESCAPE);
        // Cancelling the dialog with Escape gives false instead of an error.
        assertEquals(Arrays.asList(null, false), result());
    }

    @Test
    void dialogMessageReachesItsOpener() throws Exception {
        // The shell count is recorded first, so the final wait can tell that the dialog's shell
        // was disposed.
        int shells = ui(() -> display.getShells().length);
        js(wizard, "window.msg=null;return true;");
        // openDialog answers [null, null] right away; the message from the dialog arrives later
        // through window.msg.
        assertEquals(Arrays.asList(null, null), call("io.openDialog", "'" + base + "/site/dialog.html',300,200"));
        waitFor("message", () -> "{\"hi\":\"there\"}".equals(js(wizard, "return msg&&JSON.stringify(msg)")));
        waitFor("dialog closed", () -> ui(() -> display.getShells().length) == shells);
    }
}
