/*
 * Runs the application start as StartupTask on the display from SwtUI.run and checks the main
 * window it builds. A loopback server answers every path with the same start page, the browser.*
 * properties point at it, a temporary xul directory is set, and a URL handler makes chrome: URLs
 * fail to open. All widget access goes through onDisplay, which runs a callable on the display
 * thread through BrowserWindow.callOnDisplay and blocks on its result, while waitFor polls a
 * condition that way every 50 ms for up to 30 seconds. The first activation of the trailing "New"
 * item must open the home URL and the next one the start page.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/** The start as the activator runs it, up to the main window (needs a display: xvfb-run). */
class StartupTaskTest {

    @Test
    void startOpensMainWindowThenHomeThenStartPage() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 page, so home.html and start.html both load successfully.
        server.createContext("/", exchange -> {
            final byte[] body = "<html><head><title>Start</title></head><body>start</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("browser.workflow.url", base + "workflow");
        System.setProperty("browser.barn.url", base + "barn");
        System.setProperty("browser.api.url", base);
        System.setProperty("browser.start.url", base + "start.html");
        System.setProperty("browser.data.url", base + "data/");
        System.setProperty("xul", Files.createTempDirectory("xul").toString());
        // the engine check's chrome: URL, as the stubs/chrome stand-in provides it
        URL.setURLStreamHandlerFactory(protocol -> !"chrome".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException(url.toString());
            }
        });

        // Window, XULRunner setup and services are prepared on the test thread before the display
        // exists.
        final BrowserWindow window = new BrowserWindow(base + "home.html", "1.0.0", null);
        BrowserWindow.configureXulRunner();
        // (ScriptLoader.loadScriptAsync() is left out: the page script is fetched once per process,
        // and the builder tab tests need theirs)
        ServiceInit.init();
        window.display = SwtUI.run().getDisplay();
        // Queued with asyncExec so the startup runs on the display thread, not the test thread.
        window.display.asyncExec(new StartupTask(window));

        // The condition runs on the display thread; the null checks stop it from reading fields of
        // a window that is not built yet.
        waitFor(() -> window.tabs != null && window.tabs.shell != null && window.tabs.shell.isVisible());
        final CTabFolder folder = onDisplay(() -> window.tabs.tabFolder);
        assertEquals("Acme Studio", onDisplay(() -> window.tabs.shell.getText()));
        assertEquals("New", onDisplay(() -> folder.getItem(folder.getItemCount() - 1).getText()));
        // the first selection of "New" (the folder's first focus, or a click) opens the home URL, later
        // ones the start page
        Thread.sleep(1000);
        if (onDisplay(() -> urls(folder)).isEmpty()) {
            clickNew(folder);
        }
        // Exactly one tab on the home URL first, then a second selection appends the start page.
        waitFor(() -> urls(folder).equals(Arrays.asList(base + "home.html")));
        clickNew(folder);
        waitFor(() -> urls(folder).equals(Arrays.asList(base + "home.html", base + "start.html")));
        server.stop(0);
    }

    /**
     * Browser URLs of the folder's items in order; items with no BrowserTab under the class-name
     * key are skipped.
     */
    static List<String> urls(CTabFolder folder) {
        final List<String> urls = new ArrayList<>();
        for (CTabItem item : folder.getItems()) {
            final BrowserTab tab = (BrowserTab) item.getData(BrowserTab.class.getName());
            if (tab != null) {
                urls.add(tab.getBrowser().getUrl());
            }
        }
        return urls;
    }

    static void clickNew(CTabFolder folder) throws Exception {
        onDisplay(() -> {
            final Event click = new Event();
            // The event's item is the last item, "New", as a real click on it would report.
            click.item = folder.getItem(folder.getItemCount() - 1);
            folder.notifyListeners(SWT.Selection, click);
            return null;
        });
    }

    /**
     * Blocks the test thread until the display thread has run the callable; its failure comes back
     * through get.
     */
    static <X> X onDisplay(Callable<X> callable) throws Exception {
        return BrowserWindow.callOnDisplay(callable).get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        // A RuntimeException while checking, for instance from a widget not ready yet, counts as
        // false so polling goes on.
        while (!onDisplay(() -> {
            try {
                return condition.call();
            } catch (RuntimeException e) {
                return false;
            }
        })) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
