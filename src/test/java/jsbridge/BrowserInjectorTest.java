/*
 * Loads a small page into a real SWT Browser and checks what BrowserInjector exposes to it. A
 * loopback HttpServer serves the same PAGE for any path. The page stores in window properties the
 * results of sync and callback calls on the calc API, a call to an unlisted method, and a call to
 * an API bound to another origin. The test reads those properties back with Browser.evaluate on
 * the display thread, over two loads, the second one after attach(true).
 */
package jsbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.Callables;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import app.browser.BrowserWindow;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pages in a real SWT browser calling Java through the bridge (needs a display: xvfb-run). */
class BrowserInjectorTest {

    /**
     * The object exposed to pages: secret is left out of the allowed method list, and fail throws
     * so that its callback receives the message.
     */
    public static class Calc {
        public int add(int a, int b) {
            return a + b;
        }

        public String describe(Map<String, Object> item, List<Integer> counts) {
            return item.get("name") + ":" + counts.size();
        }

        public String fail(String message) {
            throw new IllegalStateException(message);
        }

        public String secret() {
            return "secret";
        }
    }

    /**
     * typeof calc is captured while the page is still parsing, before the load event, to show the
     * API is defined ahead of page scripts; all later calls run in the load listener, and any
     * uncaught error lands in window.err.
     */
    static final String PAGE = "<html><body><script>window.inline = typeof calc;"
            + "window.addEventListener('load', function () { try {"
            + "window.sync = calc.add(2, 3);"
            + "window.conv = calc.describe({name: 'x', extra: [1]}, [1, 2]);"
            + "calc.add(4, 5, function (err, res) { window.async = [err, res]; });"
            + "calc.fail('boom', function (err, res) { window.error = [err, res]; });"
            + "window.hidden = calc.secret();"
            + "try { locked.add(1, 1); window.originResult = 'called'; } catch (e) { window.originResult = 'refused'; }"
            + "} catch (e) { window.err = String(e); } });</script></body></html>";

    static HttpServer server;
    static Display display;
    static Shell shell;
    static Browser browser;
    static String base;

    @BeforeAll
    static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same PAGE, so page1 and page2 are separate loads of identical
            // content.
            final byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // SWT widgets may only be touched on the display's thread, so creation and every later
        // browser call go through syncExec.
        display = SwtUI.run().getDisplay();
        display.syncExec(() -> {
            shell = new Shell(display);
            shell.setLayout(new FillLayout());
            browser = new Browser(shell, SWT.NONE);
            shell.setSize(400, 300);
            shell.open();
        });
    }

    @AfterAll
    static void tearDown() {
        display.syncExec(shell::dispose);
        server.stop(0);
    }

    /**
     * Adds a listener that sets done on completed, sets the URL, polls from the test thread, and
     * then removes the listener so the next load does not reuse it; the one-element array lets the
     * listener write the flag.
     */
    static void load(String url) {
        final boolean[] done = new boolean[1];
        final ProgressAdapter listener = new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                done[0] = true;
            }
        };
        display.syncExec(() -> {
            browser.addProgressListener(listener);
            browser.setUrl(url);
        });
        waitFor(() -> done[0]);
        display.syncExec(() -> browser.removeProgressListener(listener));
    }

    static void waitFor(Callable<Boolean> condition) {
        // The deadline is 20 seconds with a poll every 20 ms; the timeout AssertionError is an
        // Error, not an Exception, so it is not wrapped by the catch below.
        final long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue(System.currentTimeMillis() < end, "timed out");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object eval(String expression) {
        final Object[] result = new Object[1];
        // evaluate only yields a value from a return statement, and JavaScript numbers come back
        // as Double, hence 5.0 and 9 in the checks below.
        display.syncExec(() -> result[0] = browser.evaluate("return " + expression + ";"));
        return result[0];
    }

    @Test
    void pagesCallRegisteredApis() throws Exception {
        // the before-script is asked for again on each load and runs ahead of the page's scripts
        final AtomicInteger asked = new AtomicInteger();
        // The injector is built and configured on the display thread, and get waits for it to be
        // returned.
        final BrowserInjector injector = BrowserWindow.callOnDisplay(() -> {
            final BrowserInjector created = new BrowserInjector("test", browser);
            created.registerApi("calc", Suppliers.ofInstance(new Calc()), null, "add", "describe", "fail");
            // locked is tied to an origin other than the test server's, so the page's call to it
            // must be refused.
            created.registerApi("locked", Suppliers.ofInstance(new Calc()), "http://elsewhere.example/");
            created.addBeforeScript(() -> "window.before = " + asked.incrementAndGet() + ";");
            created.addAfterScript(Callables.returning("window.after = window.before;"));
            return created;
        }).get();
        // The before-script's supplier is called again on each load, so window.before must rise
        // strictly from one iteration to the next.
        double previous = 0;
        for (int i = 1; i <= 2; i++) {
            if (i == 2) {
                display.syncExec(() -> injector.attach(true)); // callbacks under hidden names too
            }
            load(base + "page" + i);
            // The callback results arrive after the load has completed, so the test waits until
            // both are set.
            waitFor(() -> eval("window.async && window.error") != null);
            assertNull(eval("window.err"));
            final double before = (Double) eval("window.before");
            assertTrue(before > previous);
            previous = before;
            assertEquals(before, eval("window.after"));
            assertEquals("object", eval("window.inline"));
            assertEquals(5.0, eval("window.sync"));
            assertEquals("x:2", eval("window.conv"));
            // Callbacks follow (err, res): success gives [null, 9], and the thrown exception gives
            // its message with a null result.
            assertEquals("[null,9]", eval("JSON.stringify(window.async)"));
            assertEquals("[\"boom\",null]", eval("JSON.stringify(window.error)"));
            assertNull(eval("window.hidden"));
            assertEquals("refused", eval("window.originResult"));
            // The internal call function is never visible to the page; the callbacks table is
            // visible on the first load but hidden after attach(true).
            assertEquals("undefined", eval("typeof window.__callJavaApi"));
            assertEquals(i == 1 ? "object" : "undefined", eval("typeof window.callJavaApiCallbacks"));
        }
    }
}
