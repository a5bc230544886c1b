/*
 * Drives a live builder tab end to end against a local HTTP server that serves the test pages and
 * the builder script. A one-time setup points the browser at that server through system
 * properties, opens the tab, and waits until its BuilderApi and both panes are ready. The tests
 * run in a fixed order and share the static tab, api and whatever state each one leaves behind, so
 * several of them finish by stopping capture or recompiling in SIMPLE mode for the next test.
 * Browser state is read by evaluating JavaScript on the display thread, asynchronous effects are
 * polled with await, and native dialogs are driven with xdotool.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.*;

import app.browser.BrowserWindow;
import app.browser.BuilderBrowser;
import app.browser.BuilderPage;
import app.browser.MainWindow;
import app.browser.ScriptLoader;
import app.browser.ServiceInit;
import app.browser.ViewType;

import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.api.builder.data.HighlightsDefinition;
import com.syvifen.builder.api.builder.data.QueryRegression;
import com.syvifen.builder.api.builder.data.RegressionStatus;
import com.syvifen.builder.autoextract.data.TableDOM;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.api.builder.data.GuessedData;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.BrowserAction;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The recording API of a real builder tab (wizard, extractor and content browsers), its content pages
 * running the builder page script of stubs/web/js. Needs a display: xvfb-run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuilderApiTest {

    /**
     * Three li rows, each with a bold name and an italic price, plus a two-row table; the inline
     * script sets pageRan so a test can tell whether page scripts ran.
     */
    static final String LIST = "<html><head><title>List</title><script>window.pageRan=1</script></head><body><h1 style='font-size:40px'>Fruit shop</h1><ul>"
            + "<li><b>Apple</b> <i>1.50</i></li><li><b>Pear</b> <i>2.25</i></li><li><b>Plum</b> <i>3.00</i></li></ul>"
            + "<table><tr><td>a</td><td>1</td></tr><tr><td>b</td><td>2</td></tr></table></body></html>";
    /**
     * A single input with id q, used both to record a page load and as the playback target.
     */
    static final String FORM = "<html><body><form action='list.html'><input id='q' name='q'></form></body></html>";
    /** Wizard and extractor: keep what Java sends. */
    static final String PANE = "<html><body><script>window.msgs=[];window.onMessage=function(m){msgs.push(m)};"
            + "window.acts=[];window.requests=[];window.stops=0;window.syvifen={onAction:function(a){acts.push(a)},"
            + "onPlaybackStop:function(){stops++},clearRequests:function(){requests.length=0}};</script>pane</body></html>";
    /**
     * Fixed connector id, set by uc and expected again in the data URLs checked in
     * opensTabsAndPopups.
     */
    static final UUID GUID = UUID.fromString("00000000-0000-0000-0000-00000000000a");

    /**
     * Root URL of the local server, ending in a slash, set once in openBuilderTab; every page URL
     * in the tests is built from it.
     */
    static String base;
    static BuilderPage tab;
    static BuilderApi api;

    @BeforeAll
    static void openBuilderTab() throws Exception {
        // Read once, relative to the working directory, so the tests must start from the project
        // root.
        final byte[] script = Files.readAllBytes(Paths.get("stubs/web/js/builder.js"));
        // Port 0 lets the OS choose a free port, which is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Any .js path gets the builder script, and paths ending in list.html or form.html get
            // those pages. Paths under /wf/ get PANE, so both panes record what they receive.
            // Anything else echoes its path, e.g. /data/mine serves
            // "<html><body>/data/mine</body></html>".
            byte[] body = path.endsWith(".js") ? script : (path.endsWith("list.html") ? LIST
                    : path.endsWith("form.html") ? FORM : path.startsWith("/wf/") ? PANE : "<html><body>" + path + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".js") ? "text/javascript" : "text/html; charset=utf-8");
            // The body is complete before the headers go out, so the response is sent with a fixed
            // length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Routes workflow, barn, API, data, start page and script URLs to the local server, before
        // any window or service is created.
        System.setProperty("browser.workflow.url", base + "wf/");
        System.setProperty("browser.barn.url", base + "barn/");
        System.setProperty("browser.api.url", base);
        System.setProperty("browser.data.url", base + "data/");
        System.setProperty("browser.start.url", base + "site/list.html");
        System.setProperty("browser.js.url", base + "js/builder.js");
        final BrowserWindow window = new BrowserWindow(base + "site/list.html", "7.7.7", null);
        window.display = SwtUI.run().getDisplay();
        ScriptLoader.loadScriptAsync();
        ServiceInit.init();
        // While the script is still loading, getScript may throw; that counts as not ready yet.
        await("builder script", () -> { try { return ScriptLoader.getScript() != null; } catch (RuntimeException e) { return false; } });
        // SWT widgets must be created on the display thread, so the tab is built inside ui.
        tab = (BuilderPage) ui(() -> {
            window.controlBrowser = new Browser(new Shell(), SWT.NONE); // as StartupTask makes it
            MainWindow main = new MainWindow();
            // MainWindow is set into the window's tabs field by reflection, since the test builds
            // it by hand.
            field(BrowserWindow.class, "tabs").set(window, main);
            main.open(base);
            return window.openUrl(BuilderPage.builderUrl());
        });
        // builderApi is filled in asynchronously after the tab opens, so it is polled before being
        // read.
        await("builder api", () -> field(BuilderBrowser.class, "builderApi", tab) != null);
        api = (BuilderApi) field(BuilderBrowser.class, "builderApi", tab);
        // Both panes must exist and must have run PANE's script (window.msgs defined), or later
        // messages would be lost.
        await("panes", () -> ui(() -> tab.getMainBrowser() != null && tab.getSecondaryBrowser() != null) && js(tab.getMainBrowser(), "!!window.msgs").equals(true) && js(tab.getSecondaryBrowser(), "!!window.msgs").equals(true));
        // The callback stores 'ok' on success or the error as JSON, which the assertion below
        // shows.
        js(tab.getMainBrowser(), "recording.init(function(e){window.inited=e?JSON.stringify(e):'ok'})"); // as the wizard calls it
        await("recording.init", () -> js(tab.getMainBrowser(), "window.inited") != null);
        assertEquals("ok", js(tab.getMainBrowser(), "window.inited"));
        // Gives every test a compiled SIMPLE configuration and a loaded list page to start from.
        api.recompile(uc(Mode.SIMPLE));
        browse(base + "site/list.html");
    }

    @Test
    @Order(1)
    void capturesSelectionWithXPathsAndContext() throws Exception {
        assertEquals("undefined", js(tab.getTabBrowser(), "typeof pageRan"), "a new builder tab runs the program's scripts, not the page's");
        assertTrue(api.setCapturing(true, null));
        // The initCapture data is a map holding the captured url and the page's xhtml.
        Map<?, ?> init = (Map<?, ?>) awaitMessage(tab.getMainBrowser(), "initCapture");
        assertEquals(base + "site/list.html", init.get("url"));
        assertTrue(init.get("xhtml").toString().contains("<b>Pear</b>"));
        assertEquals(base + "site/list.html", api.getCapturingHelper().getRawPage().getUrl().toString());

        // Selects the second b element, Pear, as a DOM range in the page itself.
        js(tab.getTabBrowser(), "(function(){var r=document.createRange();r.selectNode(document.getElementsByTagName('b')[1]);"
                + "getSelection().removeAllRanges();getSelection().addRange(r);return true;})()");
        Selection sel = api.captureTextSelection().get(60, TimeUnit.SECONDS);
        assertEquals("<b>Pear</b>", sel.getSelectedHTML());
        // XPath positions count from 1, so the second li is li[2].
        assertEquals(Collections.singletonList("/html[1]/body[1]/ul[1]/li[2]/b[1]"), sel.getXpaths());
        assertEquals("", sel.getBefore());
        // The after context is the rest of the li, a space and the italic price; nothing comes
        // before the b.
        assertEquals(" <i>2.25</i>", sel.getAfter());
        assertNull(api.captureNumberSelection().get(60, TimeUnit.SECONDS), "Pear is no number");
    }

    @Test
    @Order(2)
    void guessesRowsFieldsTableAndColumns() throws Exception {
        List<Selection> rows = api.guessRows().get(60, TimeUnit.SECONDS);
        assertEquals(3, rows.size());
        assertEquals("/html[1]/body[1]/ul[1]/li[1]", rows.get(0).getXpaths().get(0));
        List<GuessedData> simple = api.guessSimpleData(0.9).get(60, TimeUnit.SECONDS);
        assertTrue(simple.get(0).getExamples().get(0).getSelectedHTML().contains("Fruit shop"), simple.toString());
        TableDOM table = api.captureTable().get(60, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("/html[1]/body[1]/table[1]"), table.getTableXPaths());
        List<ResultField> fields = api.guessData().get(60, TimeUnit.SECONDS);
        assertFalse(fields.isEmpty());
        // The api hides one element and then undoes it, so the count goes from 1 back to 0.
        assertEquals(1, ((Number) (Object) api.hide().get(60, TimeUnit.SECONDS)).intValue(), "the selected element is hidden"); // a JS number
        assertEquals(0, ((Number) (Object) api.hideUndo().get(60, TimeUnit.SECONDS)).intValue());
    }

    @Test
    @Order(3)
    void highlightsTheResultRows() throws Exception {
        WebQueryUncompiledConfiguration uc = uc(Mode.SIMPLE);
        // position() < 3 keeps the first two li rows, so two highlighted rows are reported;
        // recompiling with //li brings it back to 3.
        uc.setXpath("//li[position() < 3]");
        HighlightsDefinition def = new HighlightsDefinition();
        api.recompileAndHighlight(uc, def);
        // lastMessage returns null until the message arrives, so the comparison stays false until
        // then.
        await("2 highlighted rows", () -> Integer.valueOf(2).equals(lastMessage(tab.getMainBrowser(), "highlighted-rows")));
        api.recompile(uc(Mode.SIMPLE));
        await("3 highlighted rows", () -> Integer.valueOf(3).equals(lastMessage(tab.getMainBrowser(), "highlighted-rows")));
        assertTrue(ui(() -> tab.getTabBrowser().getEnabled()), "a single-request recompile leaves the page usable");
    }

    @Test
    @Order(4)
    void recompilesThenExtractsAndRendersTheRows() throws Exception {
        // The compilation output holds the compiled configuration under the key extraction.
        assertNotNull(api.recompile(uc(Mode.SIMPLE)).getConfiguration().get("extraction"));
        Page page = api.extractPage("fruit", 1);
        assertEquals("fruit", page.getTitle());
        assertEquals(3, page.getResults().size());
        // name comes from b and price from i, and the DOUBLE field type turns "2.25" into 2.25.
        assertEquals("Pear", page.getResults().get(1).get("name"));
        assertEquals(2.25, page.getResults().get(1).get("price"));
        assertTrue(api.renderTable(page).contains("Plum"));
        // After a reset, injecting the table sends the secondary pane a table message whose data
        // holds the rendered rows.
        api.getTableHelper().reset();
        api.injectIntoTable();
        assertTrue(((Map<?, ?>) awaitMessage(tab.getSecondaryBrowser(), "table")).get("table").toString().contains("Apple"));
    }

    @Test
    @Order(5)
    void reportsAPageRegression() throws Exception {
        // The example stores a single Apple row for the list page, while uc extracts three rows
        // there, and the check reports REGRESSION.
        WebQueryUncompiledConfiguration uc = uc(Mode.CONNECTOR);
        Page example = new Page();
        example.setSource(LIST);
        example.setPageUrl(base + "site/list.html");
        example.setResults(new ArrayList<>(Collections.singletonList(Collections.<String, Object>singletonMap("name", "Apple"))));
        uc.setPageExamples(Collections.singletonList(example));
        api.recompile(uc);
        List<QueryRegression> regressions = api.checkForPageRegression();
        assertEquals(RegressionStatus.REGRESSION, regressions.get(0).getStatus());
        assertNotNull(awaitMessage(tab.getSecondaryBrowser(), "page-regressions"));
        api.recompile(uc(Mode.SIMPLE));
        // Counts the overlay divs in the results layer; SWT hands JS numbers back as Double, hence
        // the comparisons with 0.0.
        String highlights = "document.querySelectorAll('[data-layer=results] div').length";
        await("highlighted rows", () -> !js(tab.getTabBrowser(), highlights).equals(0.0));
        // Turning capture off is expected to remove the overlays, which the await below checks.
        assertTrue(api.setCapturing(false, null));
        assertFalse(api.isCapturing());
        await("highlights removed", () -> js(tab.getTabBrowser(), highlights).equals(0.0));
    }

    @Test
    @Order(6)
    void aFailedCaptureLeavesThePageUsable() throws Exception {
        // Clearing the last compilation output by reflection makes the capture fail. The test then
        // only checks that the page becomes enabled again, and restores capture off and a SIMPLE
        // compile for the next tests.
        field(BuilderApi.class, "lastCompilationOutput").set(api, null); // as in a new tab: the capture fails
        api.setCapturing(true, null);
        await("page usable again", () -> ui(() -> tab.getTabBrowser().getEnabled()));
        api.setCapturing(false, null);
        api.recompile(uc(Mode.SIMPLE));
    }

    @Test
    @Order(7)
    void loadsAndCapturesThePageInExtractorMode() throws Exception {
        api.recompile(uc(Mode.EXTRACTOR));
        // The ?again query makes this URL differ from the one loaded in setup. Older initCapture
        // messages stay in msgs, so awaitMessage is repeated until the last one names this URL.
        assertTrue(api.goAndCapture(base + "site/list.html?again", null));
        await("capture of the loaded page", () -> ((Map<?, ?>) awaitMessage(tab.getMainBrowser(), "initCapture")).get("url")
                .equals(base + "site/list.html?again"));
        api.setCapturing(false, null);
        api.recompile(uc(Mode.SIMPLE));
    }

    @Test
    @Order(8)
    void recordsActionsIntoTheWizard() throws Exception {
        // Recording starts by loading the form page, which must reach the wizard as a PAGE_LOAD
        // action carrying that URL.
        api.startRecording(false, base + "site/form.html", null);
        assertTrue(api.isRecording());
        await("recorded page load", () -> js(tab.getMainBrowser(), "JSON.stringify(acts)").toString()
                .contains("{\"type\":\"PAGE_LOAD\",\"value\":\"" + base + "site/form.html\""));
        UncompiledWebQueryBrowserAction click = action(BrowserAction.Type.CLICK, null);
        // The same action is sent twice, yet exactly one CLICK is expected, so a repeated action
        // must not be recorded twice.
        api.onAction(click);
        api.onAction(click);
        await("recorded click", () -> js(tab.getMainBrowser(), "acts.filter(function(a){return a.type=='CLICK'}).length").equals(1.0));
        api.stopRecording();
        assertFalse(api.isRecording());
    }

    @Test
    @Order(9)
    void playsRecordedActionsBack() throws Exception {
        // Types "pear" into the field found by its html id q.
        UncompiledWebQueryBrowserAction type = action(BrowserAction.Type.SET_INPUT_FIELD, "pear");
        type.setElement(new UncompiledWebQueryBrowserAction.UncompiledElement());
        type.getElement().setHtmlId("q");
        // The first step loads the form page, so the input exists when the typing step runs.
        api.playback(new ArrayList<>(Arrays.asList(action(BrowserAction.Type.PAGE_LOAD, base + "site/form.html"), type)),
                null, base + "site/form.html", null);
        // PANE's onPlaybackStop increments stops, so 1 means the playback finished once.
        await("playback stop", () -> js(tab.getMainBrowser(), "stops").equals(1.0));
        assertEquals("pear", js(tab.getTabBrowser(), "document.getElementById('q').value"));
        // requests in the wizard pane must show the played SET_INPUT_FIELD step.
        assertTrue(js(tab.getMainBrowser(), "JSON.stringify(requests)").toString().contains("SET_INPUT_FIELD"));
    }

    @Test
    @Order(10)
    void showsAndHidesThePreview() throws Exception {
        api.showPreview(false, null);
        assertNotNull(awaitMessage(tab.getMainBrowser(), "previewLoad"));
        api.hidePreview();
    }

    @Test
    @Order(11)
    void opensTabsAndPopups() throws Exception {
        api.openTab(base + "site/list.html?tab");
        api.showData();
        api.showDataSet();
        api.openGifPopup("t", "d", base + "x.gif", tab);
        // browserUrls walks every shell, and containsAll waits until all three pages are open. The
        // gif popup is matched by substring, since its URL carries more query text.
        await("opened pages", () -> browserUrls().containsAll(Arrays.asList(base + "site/list.html?tab", base + "data/mine?id=" + GUID,
                base + "data/set/?mode=loadSource&source=" + GUID)) && browserUrls().toString().contains("gif.html?title=t"));
        assertEquals("7.7.7", api.getVersion());
        // A message sent to the WIZARD view lands last in the main pane's msgs, serialized as
        // JSON.
        api.message(ViewType.WIZARD, Collections.singletonMap("n", 1));
        await("message", () -> "{\"n\":1}".equals(js(tab.getMainBrowser(), "JSON.stringify(msgs[msgs.length-1])")));
    }

    @Test
    @Order(12)
    void asksTheUser() throws Exception {
        // The window count is taken first so that awaitWindow can notice the new dialog.
        int windows = windows();
        // confirm blocks until the dialog is answered, so it runs on another thread while this one
        // clicks.
        CompletableFuture<Boolean> answer = CompletableFuture.supplyAsync(() -> api.confirm("Sure?"));
        awaitWindow(windows);
        // Clicks 15 pixels left of and 12 above the dialog's bottom-right corner.
        onLastWindow("mousemove $((X+WIDTH-15)) $((Y+HEIGHT-12)) click 1"); // its last button, "Yes"
        assertTrue(answer.get(60, TimeUnit.SECONDS));
    }

    @Test
    @Order(13)
    void exportsCsvToTheChosenFile() throws Exception {
        // Capture is started first, so the api has a current extraction to export.
        api.setCapturing(true, null);
        awaitMessage(tab.getMainBrowser(), "initCapture");
        File csv = new File(Files.createTempDirectory("csv").toFile(), "rows.csv");
        int windows = windows();
        java.util.concurrent.Future<Boolean> done = api.exportCSV(api.getCurrentExtraction());
        // true picks the save-dialog path: the name field is selected and then replaced by typing.
        chooseFile(windows, csv, true);
        assertTrue(done.get(60, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The header row comes from the field names, in order name then price.
        assertTrue(text.startsWith("name,price") && text.contains("Plum"), text);
    }

    @Test
    @Order(14)
    void exportsAnIoFileAndImportsItBack() throws Exception {
        File io = new File(Files.createTempDirectory("io").toFile(), "config.io");
        // Exports the uncompiled configuration currently held by api, whose xpath is //li from the
        // last SIMPLE compile.
        ImportExportHelper files = new ImportExportHelper();
        int windows = windows();
        java.util.concurrent.Future<Boolean> saved = files.exportConfiguration(api);
        chooseFile(windows, io, true);
        assertTrue(saved.get(60, TimeUnit.SECONDS));
        // Recompiles with //ul, so reading back //li proves the imported file restored the
        // configuration.
        WebQueryUncompiledConfiguration other = uc(Mode.SIMPLE);
        other.setXpath("//ul");
        api.recompile(other);
        windows = windows();
        java.util.concurrent.Future<WebQueryUncompiledConfiguration> read = files.importConfiguration(api);
        chooseFile(windows, io, false);
        WebQueryUncompiledConfiguration uc = read.get(60, TimeUnit.SECONDS);
        assertEquals("//li", uc.getXpath());
        assertEquals("//li", api.getUncompiledConfiguration().getXpath());
    }

    // ---- helpers

    static WebQueryUncompiledConfiguration uc(Mode mode) {
        // Base configuration: the fixed connector, the given mode, one row per li, a STRING name
        // taken from b and a DOUBLE price taken from i.
        WebQueryUncompiledConfiguration uc = new WebQueryUncompiledConfiguration();
        uc.setConnectorGuid(GUID);
        uc.setMode(mode);
        uc.setXpath("//li");
        uc.setResultFields(Arrays.asList(new ResultField("name", "STRING", null, null, "b", false, null, null, false, null, null),
                new ResultField("price", "DOUBLE", null, null, "i", false, null, null, false, null, null)));
        return uc;
    }

    static UncompiledWebQueryBrowserAction action(BrowserAction.Type type, Object value) {
        UncompiledWebQueryBrowserAction a = new UncompiledWebQueryBrowserAction();
        a.setType(type);
        a.setValue(value);
        return a;
    }

    static void browse(String url) throws Exception {
        api.browserLocation(url);
        await("page " + url, () -> url.equals(ui(() -> tab.getTabBrowser().getUrl())));
        Thread.sleep(500);
        await("loaded " + url, api::isLoaded);
    }

    /** Types the path into the file dialog shown (a save dialog's name field, or an open dialog's location). */
    static void chooseFile(int windows, File file, boolean save) throws Exception {
        awaitWindow(windows);
        // ctrl+a selects the save dialog's name text, and ctrl+l opens the open dialog's location
        // entry. The path is typed with a 30 ms key delay, and Return follows half a second later.
        onLastWindow("mousemove $((X+WIDTH/2)) $((Y+HEIGHT/2)) key " + (save ? "ctrl+a" : "ctrl+l") + " type --delay 30 " + file
                + "; sleep 0.5; xdotool key Return");
    }

    /**
     * Runs xdotool with the geometry (X, Y, WIDTH, HEIGHT) of the window shown last; with no window
     * manager, keys go to the window under the pointer.
     */
    static void onLastWindow(String xdotool) throws Exception {
        // tail -1 picks the last visible SWT window. eval turns getwindowgeometry's shell output
        // into X, Y, WIDTH and HEIGHT for the command text; waitFor blocks until it ends and its
        // exit code is not checked.
        new ProcessBuilder("bash", "-c", "eval $(xdotool getwindowgeometry --shell $(xdotool search --onlyvisible --class SWT | tail -1));"
                + " xdotool " + xdotool).start().waitFor();
    }

    /** The number of visible SWT windows. */
    static int windows() throws Exception {
        Process p = new ProcessBuilder("bash", "-c", "xdotool search --onlyvisible --class SWT | wc -l").start();
        // wc -l prints a count with padding, which trim removes before parsing; no window gives 0.
        return Integer.parseInt(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    /** Waits until a window more than the given number is shown, then lets it settle (focus, layout). */
    static void awaitWindow(int windows) throws Exception {
        await("a new window", () -> windows() > windows);
        Thread.sleep(1000);
    }

    static List<String> browserUrls() throws Exception {
        return ui(() -> {
            List<String> urls = new ArrayList<>();
            // Runs on the display thread and collects the URL of every Browser under every shell,
            // recursively.
            for (Shell shell : Display.getDefault().getShells()) collectUrls(shell, urls);
            return urls;
        });
    }

    static void collectUrls(Control c, List<String> urls) {
        if (c instanceof Browser) urls.add(((Browser) c).getUrl());
        if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collectUrls(child, urls);
    }

    /** The data ("" for none) of the last message with the id the pane got, waiting for one. */
    static Object awaitMessage(Browser pane, String id) throws Exception {
        await("message " + id, () -> lastMessage(pane, id) != null);
        return lastMessage(pane, id);
    }

    static Object lastMessage(Browser pane, String id) throws Exception {
        // The pane's msgs are stringified in the page and parsed back with the program's
        // serializer into a list of maps with id and data.
        List<?> msgs = (List<?>) BrowserWindow.getSerializer().fromJson((String) js(pane, "JSON.stringify(msgs)"));
        Object last = null;
        for (Object m : msgs) {
            if (id.equals(((Map<?, ?>) m).get("id"))) {
                // Later matches overwrite earlier ones, so the last wins. Missing data becomes ""
                // so that a message without data still counts as received.
                last = ((Map<?, ?>) m).get("data") == null ? "" : ((Map<?, ?>) m).get("data");
            }
        }
        return last;
    }

    static Object js(Browser b, String expression) throws Exception {
        // SWT's evaluate needs a return statement to yield a value; numbers come back as Double,
        // booleans as Boolean, strings as String.
        return ui(() -> b.evaluate("return " + expression + ";"));
    }

    static <X> X ui(Callable<X> c) throws Exception {
        // Runs the call on the display thread and waits at most 60 seconds for its result.
        return BrowserWindow.callOnDisplay(c).get(60, TimeUnit.SECONDS);
    }

    static Field field(Class<?> type, String name) throws Exception {
        // setAccessible lets the tests read and write private fields such as builderApi and
        // lastCompilationOutput.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(Class<?> type, String name, Object owner) throws Exception {
        return field(type, name).get(owner);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        // Polls every 200 ms for up to 120 seconds; an exception thrown by the check ends the wait
        // and fails the test.
        long end = System.currentTimeMillis() + 120000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(200);
        }
    }
}
