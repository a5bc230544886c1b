/*
 * Drives the browser tabs end to end against two loopback HTTP servers that serve the same fixed
 * page map on different ports, so the application's pages and the visited sites have separate
 * origins. A one-time setup points the browser.* system properties at the app server, builds a
 * shell whose tab folder holds one "New" item, attaches it to a shared BrowserWindow and waits for
 * the builder script. Each test then advances only by pumping the display inside waitFor, which
 * polls a condition for up to twenty seconds on the thread that created the display. The find
 * helpers search every shell depth-first for the first undisposed control of a type, which is how
 * pop-up notices and the suggestion table are located.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import encoding.UrlEncoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each kind of tab opened through BrowserWindow.openUrl, with a real SWT browser (run under Xvfb),
 * on pages served from loopback.
 */
class BrowserTabsTest {
	/**
	 * Request path to page body, read by both servers; a path missing from it is answered with 404
	 * and the body "not found".
	 */
	static final Map<String, String> PAGES = new HashMap<>();
	/** The application's pages (workflow, barn, start page, script) and the web sites: two origins. */
	static HttpServer app, sites;
	static String base, site;
	static Display display;
	/**
	 * Shared by all tests; startPageOfOtherSchemeOpensInWebTab replaces it with a fresh window on
	 * the same tab folder.
	 */
	static BrowserWindow window;

	static {
		PAGES.put("/a.html", "<title>A</title><a id='l' href='b.html'>b</a>");
		PAGES.put("/b.html", "<title>B</title><a id='l' href='c.html'>c</a>");
		PAGES.put("/c.html", "<title>C</title>");
		// The page calls window.open as soon as it loads, which
		// popupIsBlockedWithNoticeThatOpensItInTab expects to turn into a notice rather than a
		// window.
		PAGES.put("/popup.html", "<title>P</title><script>window.open('pop.html','p','location=no,toolbar=no,width=300,height=200')</script>");
		PAGES.put("/pop.html", "<title>Pop</title>");
		PAGES.put("/start.html", "<title>Start</title>");
		PAGES.put("/wf/builder.html", "<title>Builder</title>");
		PAGES.put("/wf/extractor.html", "<title>Extractor</title>");
		PAGES.put("/barn/owl.html", "<title>Owl</title>");
		PAGES.put("/builder.js", "window.builderScript = true;");
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 gives each server its own free port, which is what makes the two origins differ.
		app = serve();
		sites = serve();
		base = "http://127.0.0.1:" + app.getAddress().getPort();
		site = "http://127.0.0.1:" + sites.getAddress().getPort();
		// Set before the window and the script loader are used; the workflow and barn bases have
		// no trailing slash, so /wf/builder.html and /barn/owl.html fall under them.
		System.setProperty("browser.workflow.url", base + "/wf");
		System.setProperty("browser.barn.url", base + "/barn");
		System.setProperty("browser.api.url", base + "/api/");
		System.setProperty("browser.data.url", base + "/data/");
		System.setProperty("browser.start.url", base + "/start.html");
		System.setProperty("browser.js.url", base + "/builder.js");

		display = Display.getDefault();
		// Built with null first and third arguments, then given the display and tab folder through
		// its fields instead of running the full startup.
		window = new BrowserWindow(null, "test", null);
		window.display = display;
		final MainWindow tabs = new MainWindow();
		tabs.display = display;
		tabs.shell = new Shell(display);
		tabs.shell.setLayout(new FillLayout());
		tabs.tabFolder = new CTabFolder(tabs.shell, SWT.BORDER);
		// The folder starts with one "New" item, so the tab counts the tests take before opening a
		// tab are at least one.
		new CTabItem(tabs.tabFolder, SWT.NONE).setText("New");
		window.tabs = tabs;
		tabs.shell.setSize(1200, 800);
		tabs.shell.open();
		// The script loads asynchronously; a RuntimeException from getScript is read as not ready
		// yet, so the wait keeps polling instead of failing.
		ScriptLoader.loadScriptAsync();
		waitFor("builder script", () -> {
			try {
				return ScriptLoader.getScript() != null;
			} catch (RuntimeException e) {
				return false;
			}
		});
	}

	static HttpServer serve() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String page = PAGES.get(exchange.getRequestURI().getPath());
			// Bytes are taken in UTF-8 before the headers go out, so the announced length matches
			// what is written.
			final byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".js")
					? "application/javascript" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@AfterAll
	static void stop() {
		// The shell, and with it every tab's browser, is disposed before the servers stop with no
		// delay.
		window.tabs.shell.dispose();
		app.stop(0);
		sites.stop(0);
	}

	/**
	 * Fails through assertTrue once twenty seconds pass; when readAndDispatch finds no event, a 20
	 * ms timer wakes sleep, so the condition is polled again at least every 20 ms rather than
	 * waiting for an unrelated event.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/**
	 * The tab's item may still be null when openUrl returns, so this waits until it exists before
	 * the caller reads it.
	 */
	static BrowserTab open(String url) {
		final BrowserTab tab = window.openUrl(url);
		waitFor("tab of " + url, () -> tab.getItem() != null);
		return tab;
	}

	static void waitForUrl(Supplier<String> url, String end) {
		// A null URL counts as not yet loaded, so the suffix check never runs on null.
		waitFor("page " + end, () -> url.get() != null && url.get().endsWith(end));
	}

	static void waitForTitle(BrowserTab tab, String title) {
		// The tab item's text is where the tests see the page's title.
		waitFor("title " + title, () -> title.equals(tab.getItem().getText()));
	}

	@Test
	void webTabLoadsTypedAddressAndFollowsLinks() {
		// A plain web address must give the base BrowserTab class, not a subclass; the address box
		// then follows typed entry, a script click and the resulting page.
		final BrowserTab tab = open(site + "/a.html");
		assertEquals(BrowserTab.class, tab.getClass());
		waitForTitle(tab, "A");
		assertEquals(site + "/a.html", tab.input.getText());

		tab.input.setText(site + "/b.html");
		// DefaultSelection is the event a text field sends on Enter, so this acts as pressing
		// Enter in the address box.
		tab.input.notifyListeners(SWT.DefaultSelection, new Event());
		waitForTitle(tab, "B");

		tab.getBrowser().execute("document.getElementById('l').click()");
		waitForTitle(tab, "C");
		assertEquals(site + "/c.html", tab.getCurrentUrl());
		assertEquals(site + "/c.html", tab.input.getText());
	}

	@Test
	void addressBoxTellsUrlsHostsAndSearches() {
		final BrowserTab tab = open(site + "/a.html");
		waitForTitle(tab, "A");
		// An address with no scheme, host:port/path, is still loaded as a page.
		tab.applyInput("127.0.0.1:" + sites.getAddress().getPort() + "/b.html");
		waitForTitle(tab, "B");
		// A builder URL typed into a web tab opens a builder tab instead.
		final int items = window.tabs.tabFolder.getItemCount();
		// navigate returns null when the address is handed to a new builder tab; the web tab
		// itself stays on b.html.
		assertNull(tab.navigate(base + "/wf/builder.html"));
		waitFor("builder tab", () -> window.tabs.tabFolder.getItemCount() == items + 1);
		assertEquals(site + "/b.html", tab.getCurrentUrl());
	}

	@Test
	void searchBoxShowsSuggestions() {
		final BrowserTab tab = open(site + "/a.html");
		waitForTitle(tab, "A");
		// The box is focused before the text is set; the wait then looks in every shell for a
		// visible suggestion table with at least one row.
		tab.searchText.forceFocus();
		tab.searchText.setText("acme data");
		waitFor("suggestions", () -> {
			final Table table = find(Table.class);
			return table != null && table.getShell().isVisible() && table.getItemCount() > 0;
		});
		final Table table = find(Table.class);
		assertEquals("Search Google for acme data", table.getItem(0).getText());
		assertEquals(BrowserTab.googleIcon(), table.getItem(0).getImage());
	}

	@Test
	void popupIsBlockedWithNoticeThatOpensItInTab() {
		// Counted before opening: after the page loads there must be exactly one more tab, the
		// page's own, and none for the pop-up.
		final int items = window.tabs.tabFolder.getItemCount();
		final BrowserTab tab = open(site + "/popup.html");
		waitForTitle(tab, "P");
		waitFor("pop-up notice", () -> find(Link.class) != null);
		assertEquals(items + 1, window.tabs.tabFolder.getItemCount());

		// Selecting the notice's link must open the pop-up as a second new tab, which the test
		// then reads from index items.
		find(Link.class).notifyListeners(SWT.Selection, new Event());
		waitFor("pop-up tab", () -> window.tabs.tabFolder.getItemCount() == items + 2);
		final CTabItem item = window.tabs.tabFolder.getItem(items);
		// The item's BrowserTab is stored under the class name as key and may be set after the
		// item exists, hence the wait.
		waitFor("pop-up tab content", () -> item.getData(BrowserTab.class.getName()) != null);
		final BrowserTab popup = (BrowserTab) item.getData(BrowserTab.class.getName());
		waitForUrl(popup::getCurrentUrl, "/pop.html");
		// The pop-up's browser must sit in the main shell even though the page asked for a sized
		// window.
		assertTrue(popup.getBrowser().getShell() == window.tabs.shell);
	}

	@Test
	void noticesShowInBackgroundAndKeepTheirBackgrounds() throws Exception {
		// the keyboard focus goes to no window: the program is in the background
		final Process away = new ProcessBuilder("xdotool", "windowfocus", "0").start();
		waitFor("program in background", () -> !away.isAlive() && display.getActiveShell() == null);
		try {
			NotificationPopup.show("One", "first", () -> { }, () -> { });
			final Shell first = notice("first");
			assertTrue(first.isVisible());
			// The second notice is shown a second after the first, so both exist at once; each
			// background image must stay undisposed while its notice lives.
			final long later = System.currentTimeMillis() + 1000;
			waitFor("a second", () -> System.currentTimeMillis() > later);
			NotificationPopup.show("Two", "second", () -> { }, () -> { });
			final Shell second = notice("second");
			assertFalse(first.getBackgroundImage().isDisposed());
			waitFor("first notice to fade out", first::isDisposed);
			assertFalse(second.getBackgroundImage().isDisposed());
			waitFor("second notice to fade out", second::isDisposed);
		} finally {
			window.tabs.shell.forceActive();
			waitFor("window active again", () -> display.getActiveShell() == window.tabs.shell);
		}
	}

	/**
	 * Returns the first shell whose first Link, in find order, has exactly this text, or null when
	 * none does.
	 */
	static Shell notice(String text) {
		for (Shell shell : display.getShells()) {
			final Link link = find(shell, Link.class);
			if (link != null && text.equals(link.getText())) {
				return shell;
			}
		}
		return null;
	}

	@Test
	void documentUrlOpensDocumentTab() {
		final String page0 = site + "/a.html";
		// The barn address carries the site page as an encoded url parameter and must give the
		// BrowserPage subclass with its own tab browser beside the main one.
		final BrowserTab tab = open(base + "/barn/owl.html?url=" + UrlEncoder.encode(page0));
		assertTrue(tab instanceof BrowserPage);
		final BrowserPage page = (BrowserPage) tab;
		waitForUrl(() -> page.getMainBrowser().getUrl(), "/barn/owl.html?url=" + UrlEncoder.encode(page0));
		assertTrue(page.getTabBrowser() != page.getMainBrowser());
		// isDocumentUrl is true for an address under the barn base and false for an ordinary site
		// page.
		assertTrue(BrowserPage.isDocumentUrl(base + "/barn/owl.html"));
		assertFalse(BrowserPage.isDocumentUrl(page0));
	}

	@Test
	void builderUrlOpensBuilderTabWithItsThreeBrowsers() {
		final BrowserTab tab = open("syvifen://webquery");
		assertTrue(tab instanceof BuilderPage);
		final BuilderPage page = (BuilderPage) tab;
		waitForUrl(() -> page.getMainBrowser().getUrl(), "/wf/builder.html");
		waitForUrl(() -> page.getSecondaryBrowser().getUrl(), "/wf/extractor.html");
		assertTrue(page.getTabBrowser() != null && !page.getTabBrowser().isDisposed());

		page.navigate(site + "/a.html");
		waitForUrl(page::getCurrentUrl, "/a.html");
		// The query of the scheme address is kept: "?x=1" becomes base + "/wf/builder.html?x=1".
		assertEquals(base + "/wf/builder.html?x=1", BuilderPage.extractBuilderUrl("syvifen://webquery?x=1"));
	}

	@Test
	void startPageOfOtherSchemeOpensInWebTab() throws Exception {
		// A non-http start address must still open in a web tab; the finally block restores the
		// property and replaces the shared window with a new one on the same folder.
		System.setProperty("browser.start.url", "about:blank");
		final BrowserWindow local = new BrowserWindow(null, "test", null);
		local.display = display;
		local.tabs = window.tabs;
		try {
			final BrowserTab tab = local.openStartPage();
			waitFor("start tab", () -> tab.getItem() != null);
			waitForUrl(() -> tab.getBrowser().getUrl(), "about:blank");
		} finally {
			System.setProperty("browser.start.url", base + "/start.html");
			window = new BrowserWindow(null, "test", null);
			window.display = display;
			window.tabs = local.tabs;
		}
	}

	@Test
	void tabsClose() {
		final BrowserTab tab = open(site + "/a.html");
		waitForTitle(tab, "A");
		final CTabItem item = tab.getItem();
		// close marks the tab closed at once, but its item may be disposed later, so the test
		// waits for that before checking the browser.
		tab.close();
		assertTrue(tab.isClosed());
		waitFor("closed tab", item::isDisposed);
		assertTrue(tab.getBrowser().isDisposed());
	}

	@Test
	void ctrlTInPageOpensOneTab() throws Exception {
		final BrowserTab tab = open(site + "/a.html");
		waitForTitle(tab, "A");
		final int items = window.tabs.tabFolder.getItemCount();
		// the shortcut filter PageObserver puts on the display
		final Listener keys = window::handleKeyEvent;
		display.addFilter(SWT.KeyDown, keys);
		try {
			final Point size = tab.getBrowser().getSize();
			// Maps the browser's centre to display coordinates, where xdotool clicks to put focus
			// in the page, waits a second, then presses ctrl+t.
			final Point p = display.map(tab.getBrowser(), null, size.x / 2, size.y / 2);
			final Process xdotool = new ProcessBuilder("xdotool", "mousemove", "" + p.x, "" + p.y, "click", "1",
					"sleep", "1", "key", "ctrl+t").start();
			waitFor("xdotool", () -> !xdotool.isAlive());
			waitFor("new tab", () -> window.tabs.tabFolder.getItemCount() > items);
			// Two more seconds let any repeated deliveries of the one key press arrive, so the
			// final count proves exactly one tab was added.
			final long settle = System.currentTimeMillis() + 2000;
			waitFor("copies of the press", () -> System.currentTimeMillis() > settle);
		} finally {
			display.removeFilter(SWT.KeyDown, keys);
		}
		assertEquals(items + 1, window.tabs.tabFolder.getItemCount());
	}

	/**
	 * Searches shells in getShells order and returns the first match found, or null.
	 */
	static <T extends Control> T find(Class<T> type) {
		for (Shell shell : display.getShells()) {
			final T found = find(shell, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Pre-order, depth-first: a disposed control of the type is skipped, but its children are
	 * still searched if it is a Composite.
	 */
	static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && !c.isDisposed()) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				final T found = find((Composite) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
