package app.browser;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.syvifen.builder.api.browser.IOApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;
import com.syvifen.builder.swt.data.BarItem;

import encoding.UrlEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jsbridge.BrowserInjector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One tab of the main window: a toolbar (navigation buttons, address box, search box), the content
 * browser below it and the tab's own bridge injector. A plain instance is a web tab; BuilderBrowser
 * and its pages add their browsers around the same content area. Listeners are lambdas, so no
 * anonymous class takes the name of the search listener class BrowserTab$3.
 */
public class BrowserTab {
	static final Logger log = LoggerFactory.getLogger(BrowserTab.class);

	/** Numbers the windows of every injector a tab creates. */
	static final AtomicInteger windowCounter = new AtomicInteger();

	/**
	 * Shared by all tabs and created on first use by googleIcon and defaultIcon.
	 */
	private static Image googleIcon, defaultIcon;

	/** The guard that keeps the builder script from running twice in one window. */
	final ScriptTemplate scriptTemplate = new ScriptTemplate(
			"try{(function(){ if (window['__syvifen_loaded']) {return;} window['__syvifen_loaded'] = true;",
			"})()}catch(e){if(console) console.error('injection fail',e);}");

	CTabFolder folder;
	CTabItem item;
	/** Root of the tab, the control of its tab item. */
	Composite control;
	/** Parent of the tab's panes (createContainer). */
	Composite container;
	/** Toolbar and content browser together (createContentBrowser). */
	Control contentArea;
	/** The toolbar. */
	Composite panel;
	/** Parent of the content browser (and of a preview browser). */
	Composite contentPane;
	/** The content browser. */
	Browser browser;
	/** Browser the import site opens in; the content browser when null. */
	Browser importBrowser;
	/**
	 * Used by the toolbar while set and not disposed; null means the content browser.
	 */
	Browser activeBrowser;
	Text input, searchText;
	Control searchAnchor, searchBox;
	TabActionHandler controls;
	BrowserInjector injector;

	/**
	 * postUrl is the URL that was loaded with postData; a top-level navigation to any other URL
	 * clears both.
	 */
	String postData, postUrl, pendingUrl;
	boolean closed, sessionPrepared;
	boolean javascriptEnabled = true;
	/** Pop-ups may open in place (set by loads with LOAD_FLAGS_ALLOW_POPUPS). */
	boolean popupsAllowed;
	/**
	 * Copy-on-write, so iterating in startupScript never fails while entries are being added.
	 */
	final List<Callable<String>> startupScripts = new CopyOnWriteArrayList<Callable<String>>();
	final List<TabGuard> bridgeHandlers = new CopyOnWriteArrayList<TabGuard>();

	/** A script with a fixed head and tail around the text given to fill. */
	static final class ScriptTemplate {
		private final String head, tail;

		ScriptTemplate(String head, String tail) {
			this.head = head;
			this.tail = tail;
		}

		String fill(String body) {
			return head + body + tail;
		}
	}

	// ---- life cycle (BrowserWindow.attachTab: createControl, initialize, getControl, setTabItem)

	/** A browser to adopt as the content browser (a pop-up's); null makes the tab create its own. */
	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

	public void createControl(CTabFolder folder) {
		this.folder = folder;
		this.control = new Composite(folder, SWT.NONE);
	}

	/**
	 * Order matters: init creates the browser and address box that onShow reads, and a URL queued
	 * before the browser existed loads last.
	 */
	public void initialize() {
		init();
		onShow();
		if (pendingUrl != null) {
			final String url = pendingUrl;
			// Cleared before navigate, so a later initialize does not load it a second time.
			pendingUrl = null;
			navigate(url);
		}
	}

	/** Builds a plain web tab; the pages run the same steps around their own browsers. */
	public void init() {
		prepare();
		createContainer();
		createContentBrowser(container);
		browser.addTitleListener(this::onTitleChanged);
		installListeners();
		installHandlers();
	}

	void prepare() {
		control.setLayout(SWTUtils.makeDefaultLayout(1));
	}

	void createContainer() {
		container = new Composite(control, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(SWTUtils.makeDefaultLayout(1));
	}

	/** The toolbar and the content browser (a new one, or the adopted one) with the tab's injector. */
	void createContentBrowser(Composite parent) {
		final Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		area.setLayout(SWTUtils.makeDefaultLayout(1));
		contentArea = area;
		createToolbar(area);
		contentPane = new Composite(area, SWT.NONE);
		contentPane.setLayoutData(new GridData(GridData.FILL_BOTH));
		contentPane.setLayout(SWTUtils.makeDefaultLayout(1));
		// An adopted pop-up browser is moved out of its hidden shell, and that shell is disposed
		// once nothing is left in it.
		if (browser == null || browser.isDisposed()) {
			browser = new CustomBrowser(contentPane, SWT.NONE);
		} else {
			final Shell popupShell = browser.getShell();
			browser.setParent(contentPane);
			if (popupShell.getChildren().length == 0) {
				popupShell.dispose();
			}
		}
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		BrowserInjector.setPageScriptsEnabled(browser, javascriptEnabled);
		initBrowser(browser);
		// Names are unique across all tabs, for example BrowserTab_1, then BrowserTab_2.
		injector = new BrowserInjector("BrowserTab_" + windowCounter.incrementAndGet(), browser);
		initBindings(injector);
		injector.attach(true);
	}

	private void createToolbar(Composite parent) {
		panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Eight columns hold the eight toolbar controls in one row: three buttons, the two text
		// boxes, then three more buttons.
		final GridLayout layout = new GridLayout(8, false);
		layout.marginHeight = 2;
		panel.setLayout(layout);
		// Each button looks up the active browser when clicked, not when it is created.
		BrowserWindow.createButton(panel, "<", () -> getActiveBrowser().back());
		BrowserWindow.createButton(panel, ">", () -> getActiveBrowser().forward());
		BrowserWindow.createButton(panel, "Reload", () -> getActiveBrowser().refresh());
		input = new Text(panel, SWT.SINGLE | SWT.BORDER);
		input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		searchText = new Text(panel, SWT.SINGLE | SWT.BORDER | SWT.SEARCH);
		final GridData searchData = new GridData();
		searchData.widthHint = 220;
		searchText.setLayoutData(searchData);
		searchText.setMessage("Search");
		searchBox = searchText;
		searchAnchor = panel;
		BrowserWindow.createButton(panel, "Get data", this::onStart);
		BrowserWindow.createButton(panel, "Import", this::openImportSite);
		BrowserWindow.createButton(panel, "Report a bug", this::onBugReport);
	}

	/** Address box follows the content browser; links to builder/document pages open their tabs. */
	void installListeners() {
		browser.addLocationListener(LocationListener.changingAdapter(this::onLocationChanging));
		browser.addLocationListener(LocationListener.changedAdapter(this::onLocationChanged));
	}

	void installHandlers() {
		controls = new TabActionHandler(this);
		input.addListener(SWT.DefaultSelection, controls);
		final BrowserTab$3 search = new BrowserTab$3(this);
		// These are exactly the four event types the search listener's switch handles.
		for (int type : new int[] {SWT.Modify, SWT.DefaultSelection, SWT.KeyDown, SWT.FocusOut}) {
			searchText.addListener(type, search);
		}
	}

	/** Pop-ups of any browser of the tab go through a PopupWindowHandler. */
	void initBrowser(Browser b) {
		b.addOpenWindowListener(event -> new PopupWindowHandler(this).open(event));
	}

	/** Registers the tab's APIs and scripts on its injector; a web tab has none. */
	protected void initBindings(BrowserInjector injector) {
	}

	private void onLocationChanging(LocationEvent event) {
		// Refused pages are cancelled here and opened by the window on a later pass, outside the
		// location event.
		if (!isAllowed(event.location)) {
			event.doit = false;
			final String url = event.location;
			getDisplay().asyncExec(() -> BrowserWindow.getInstance().openUrl(url));
		}
	}

	private void onLocationChanged(LocationEvent event) {
		// Frame navigations change neither the POST state nor the address box.
		if (!event.top) {
			return;
		}
		// Reloading the posted URL keeps its POST data; any other page drops it.
		if (postUrl == null || !postUrl.equals(event.location)) {
			postData = null;
			postUrl = null;
		}
		// The text is left alone while the user types, and only the browser the toolbar shows
		// updates it.
		if (!input.isDisposed() && !input.isFocusControl() && event.widget == getActiveBrowser()) {
			input.setText(rewriteUrl(event.location));
		}
	}

	// ---- navigation

	/** Loads the URL in the active browser; returns it, or null when nothing was loaded here. */
	public String navigate(String url) {
		// For null or blank input nothing is loaded and null is returned.
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		final String target = url.trim();
		// Before the content browser exists, only the latest URL is kept; initialize loads it, and
		// the trimmed URL is returned.
		if (browser == null) {
			pendingUrl = target;
			return target;
		}
		// Refused URLs go to the window, and null tells the caller that nothing was loaded in this
		// tab.
		if (!isAllowed(target)) {
			BrowserWindow.getInstance().openUrl(target);
			return null;
		}
		postData = null;
		postUrl = null;
		getActiveBrowser().setUrl(target);
		if (input != null && !input.isDisposed()) {
			input.setText(rewriteUrl(target));
		}
		return target;
	}

	/** Loads with POST data (as contentType) when postData is given; see LoadFlags. */
	public void loadUrl(String url, String postData, String contentType, int loadFlags) {
		this.postData = postData;
		this.postUrl = postData == null ? null : url;
		// Every call sets the flag anew, so a load without LOAD_FLAGS_ALLOW_POPUPS turns pop-ups
		// off again.
		this.popupsAllowed = (loadFlags & LoadFlags.LOAD_FLAGS_ALLOW_POPUPS.value) != 0;
		load(getActiveBrowser(), url, postData, contentType);
	}

	/** Loads into the browser whose engine window id is winId (the preview browser). */
	public static void loadPreview(int winId, String url, String postData, String contentType, int loadFlags) {
		// The search is depth-first over each shell's widgets, and the first browser with the id
		// gets the load.
		for (Shell shell : Display.getDefault().getShells()) {
			final Browser target = findBrowser(shell, winId);
			if (target != null) {
				load(target, url, postData, contentType);
				return;
			}
		}
		log.warn("No browser with window id {}", winId);
	}

	private static Browser findBrowser(Composite parent, int winId) {
		for (Control child : parent.getChildren()) {
			// Comparing through Integer.valueOf also covers a null id from windowIdOf.
			if (child instanceof Browser && Integer.valueOf(winId).equals(windowIdOf((Browser) child))) {
				return (Browser) child;
			}
			if (child instanceof Composite) {
				final Browser found = findBrowser((Composite) child, winId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void load(Browser target, String url, String postData, String contentType) {
		if (postData == null) {
			target.setUrl(url);
		} else {
			// Without a content type, no headers are passed.
			target.setUrl(url, postData, contentType == null ? null : new String[] {"Content-Type: " + contentType});
		}
	}

	/** Runs the builder script in the browser's page again (dev mode); its guard keeps one copy. */
	void injectScripts(Browser b) {
		BrowserInjector.runScriptAsync(b, scriptTemplate.fill(ScriptLoader.getScript()));
	}

	/** Address box input: a URL, a host name, or else a web search. */
	void applyInput(String text) {
		String url = text.trim();
		if (url.isEmpty()) {
			return;
		}
		if (!url.contains("://") && !url.startsWith("about:")) {
			url = url.contains(" ") || !url.contains(".") ? searchUrl(url) : "http://" + url;
		}
		// Focus moves to the page only when the URL was loaded in this tab.
		if (navigate(url) != null) {
			getActiveBrowser().setFocus();
		}
	}

	/** A plain tab leaves builder and document pages to tabs of their own. */
	protected boolean isAllowed(String url) {
		return !BuilderPage.isBuilderUrl(url) && !BrowserPage.isDocumentUrl(url);
	}

	/** Text of the address box for a location. */
	protected String rewriteUrl(String url) {
		return "about:blank".equals(url) ? "" : url;
	}

	/** Shows a page (the splash page) in the content browser. */
	public void displayPage(String url) {
		if (url != null) {
			browser.setUrl(url);
		}
	}

	public String getSplashPage() {
		return BrowserWindow.getInstance().startUrl;
	}

	/** Folder of the workflow pages (gif.html, builder.html). */
	public String getBaseUrl() {
		return BrowserWindow.getInstance().workflowUrl.toString();
	}

	/** URL of the page in the content browser. */
	public String getCurrentUrl() {
		return browser == null || browser.isDisposed() ? null : browser.getUrl();
	}

	/** POST data of the page loaded by loadUrl, null after other navigations. */
	public String getPostData() {
		return postData;
	}

	public String getQuery() {
		return getPostData();
	}

	// ---- search box

	public static String searchUrl(String query) {
		return "https://www.google.com/search?q=" + UrlEncoder.encode(query);
	}

	/** Pages of the browsing history matching the query (io.getHistory), never null. */
	List<BarItem> suggest(String query) {
		// The list is never null; on a RuntimeException it keeps the items converted so far.
		final List<BarItem> items = new ArrayList<BarItem>();
		try {
			// getUnchecked blocks the caller until the history answers; at most 8 entries are
			// requested.
			final Map<String, Object> history = Futures.getUnchecked(new IOApi(this).getHistory(
					ImmutableMap.<String, Object>of("search", query, "max", 8)));
			final Object found = history == null ? null : history.get("items");
			if (found instanceof List) {
				for (Object entry : (List<?>) found) {
					items.add(BrowserWindow.getSerializer().convert(entry, BarItem.class));
				}
			}
		} catch (RuntimeException e) {
			log.debug("No history suggestions", e);
		}
		return items;
	}

	/**
	 * Synchronized so that concurrent first calls create only one image.
	 */
	public static synchronized Image googleIcon() {
		if (googleIcon == null) {
			googleIcon = drawIcon(SWT.COLOR_BLUE, "G");
		}
		return googleIcon;
	}

	public static synchronized Image defaultIcon() {
		if (defaultIcon == null) {
			defaultIcon = drawIcon(SWT.COLOR_DARK_GRAY, null);
		}
		return defaultIcon;
	}

	private static Image drawIcon(int color, String letter) {
		final Display display = Display.getDefault();
		// A 16x16 white square holding either the letter or a grey outline.
		final Image image = new Image(display, 16, 16);
		final GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setForeground(display.getSystemColor(color));
		if (letter == null) {
			gc.drawRectangle(2, 1, 11, 13);
		} else {
			gc.drawString(letter, 4, 1, true);
		}
		// The GC is released here; the image outlives it.
		gc.dispose();
		return image;
	}

	// ---- browsers

	/** The content browser. */
	public Browser getBrowser() {
		return browser;
	}

	public Browser getTabBrowser() {
		return browser;
	}

	Browser getHomeBrowser() {
		return browser;
	}

	Browser getPageBrowser() {
		return browser;
	}

	/** The browser the toolbar and loadUrl act on: the content browser unless another was chosen. */
	public Browser getActiveBrowser() {
		// Falls back to the content browser once the chosen browser is disposed.
		return activeBrowser != null && !activeBrowser.isDisposed() ? activeBrowser : browser;
	}

	protected List<Browser> getBrowsers() {
		return Collections.singletonList(browser);
	}

	void setActiveBrowser(Browser b) {
		// Only browsers from getBrowsers can become active; any other browser is ignored.
		if (b == null || b.isDisposed() || !getBrowsers().contains(b)) {
			return;
		}
		activeBrowser = b;
		input.setText(rewriteUrl(b.getUrl()));
		b.setFocus();
	}

	void resetView() {
		activeBrowser = null;
		input.setText(rewriteUrl(browser.getUrl()));
		onFocus();
	}

	/** Engine window id of the content browser; null where the engine has none (WebKit). */
	public Integer getWindowId() {
		return windowIdOf(browser);
	}

	private static Integer windowIdOf(Browser b) {
		try {
			// Engines without such an id throw, and that becomes null.
			return BrowserInjector.getOuterWindowId(b);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Scripts run in each page of the content browser (see prepareSession). */
	public Collection<Callable<String>> getStartupScripts() {
		return startupScripts;
	}

	/**
	 * Puts the startup scripts into the tab's injector once; true when scripts were collected.
	 */
	protected boolean prepareSession() {
		// The before-script is registered only once, but it reads the list on every call, so
		// scripts added later still run.
		if (!sessionPrepared && injector != null) {
			sessionPrepared = true;
			injector.addBeforeScript(this::startupScript);
		}
		return !startupScripts.isEmpty();
	}

	/** Joined startup scripts; none while a guard withholds the bridge (a crawl runs). */
	private String startupScript() throws Exception {
		// A single guard that is not supported withholds every script; the result is "" rather
		// than null.
		for (TabGuard guard : bridgeHandlers) {
			if (!guard.isSupported()) {
				return "";
			}
		}
		final StringBuilder b = new StringBuilder();
		for (Callable<String> script : startupScripts) {
			// Each script is followed by ";\n", so a() and b() join as "a();\nb();\n".
			b.append(script.call()).append(";\n");
		}
		return b.toString();
	}

	public void addBridgeHandler(TabGuard guard) {
		bridgeHandlers.add(guard);
	}

	public void addLocationListener(LocationListener listener) {
		browser.addLocationListener(listener);
	}

	/** Listener for the content browser's navigations, from recording.init (any thread). */
	public void onInit(LocationListener listener) {
		onDisplay(() -> browser.addLocationListener(listener));
	}

	public BrowserInjector getInjector() {
		return injector;
	}

	/** The page's own scripts on or off in the content browser (from the next page); the program's run either way. */
	public void setBrowserMode(boolean javascriptOn) {
		// The flag is stored at once for browsers created later; the live browser is updated on
		// the UI thread.
		javascriptEnabled = javascriptOn;
		onDisplay(() -> {
			if (browser != null && !browser.isDisposed()) {
				BrowserInjector.setPageScriptsEnabled(browser, javascriptOn);
			}
		});
	}

	public void setJavascriptEnabled(Boolean enabled) {
		setBrowserMode(enabled);
	}

	/** Toolbar enabled or not. */
	public void setControlsEnabled(boolean enabled) {
		onDisplay(() -> {
			// Every toolbar child is toggled, including the address and search boxes.
			for (Control c : panel.getChildren()) {
				c.setEnabled(enabled);
			}
		});
	}

	/** Multi-request configurations let the user browse from page to page: toolbar on. */
	public void setMultiRequestMode(boolean multiRequest) {
		setControlsEnabled(multiRequest);
	}

	public TabActionHandler getControls() {
		return controls;
	}

	void setControlVisible(Control c, boolean visible) {
		c.setVisible(visible);
		// With exclude set, a hidden control gives up its space in the grid until it is shown
		// again.
		if (c.getLayoutData() instanceof GridData) {
			((GridData) c.getLayoutData()).exclude = !visible;
		}
		c.getParent().layout(true, true);
	}

	// ---- tab and window

	public Control getControl() {
		return control;
	}

	public void setTabItem(CTabItem item) {
		this.item = item;
	}

	public CTabItem getItem() {
		return item;
	}

	public CTabFolder getFolder() {
		return folder;
	}

	public Display getDisplay() {
		// Display.getDefault is used before the control exists and after it is disposed.
		return control != null && !control.isDisposed() ? control.getDisplay() : Display.getDefault();
	}

	boolean isDebug() {
		// Dev mode is on only when the system property dev is "true", in any case.
		return "true".equalsIgnoreCase(System.getProperty("dev"));
	}

	void onTitleChanged(TitleEvent event) {
		if (item == null || item.isDisposed() || event.title == null) {
			return;
		}
		// Titles over 30 characters keep 29 plus an ellipsis, so a 40-character title shows as 30;
		// the tooltip keeps the full title.
		final String title = event.title.length() > 30 ? event.title.substring(0, 29) + "\u2026" : event.title;
		item.setText(title.isEmpty() ? "New tab" : title);
		item.setToolTipText(event.title);
	}

	/** Re-lays the tab out and gives it the focus; callable from any thread. */
	public void refresh() {
		getDisplay().asyncExec(() -> {
			if (control != null && !control.isDisposed()) {
				control.layout(true, true);
				onFocus();
			}
		});
	}

	protected void onFocus() {
		final Browser b = getActiveBrowser();
		if (b != null && !b.isDisposed()) {
			b.setFocus();
		}
	}

	/** When shown, an empty tab (nothing shown or about to load) waits for an address. */
	protected void onShow() {
		// A URL pending to load means the tab is not empty.
		if (pendingUrl == null && (browser.getUrl().isEmpty() || "about:blank".equals(browser.getUrl()))) {
			input.setFocus();
		}
	}

	/** Opens the document tab for the page shown. */
	protected void onStart() {
		BrowserWindow.getInstance().openDocumentTabFor(this);
	}

	protected void onBugReport() {
	}

	protected void openImportSite() {
		BrowserWindow.getInstance().openUrl("http://builder.example");
	}

	/** A dialog page with the dialog API whose messages go to the browser that opened it. */
	public void openDialog(String url, Integer width, Integer height) {
		onDisplay(() -> {
			final BrowserDialog dialog = new BrowserDialog();
			if (width != null) {
				dialog.width = width;
			}
			if (height != null) {
				dialog.height = height;
			}
			dialog.open(control.getShell(), url, getBrowser());
		});
	}

	public void onKeyDown(Event event) {
		handleKey(event);
	}

	/** F5 reloads, Mod1+L goes to the address box, Mod1+W closes the tab. */
	public void handleKey(Event event) {
		if (event.keyCode == SWT.F5) {
			getActiveBrowser().refresh();
			event.doit = false;
		} else if ((event.stateMask & SWT.MOD1) != 0 && (event.keyCode == 'l' || event.keyCode == 'w')) {
			event.doit = false;
			if (event.keyCode == 'l') {
				input.setFocus();
				input.selectAll();
			} else {
				close();
			}
		}
	}

	// ---- closing

	public boolean isClosed() {
		return closed;
	}

	/** The page may refuse (onbeforeunload). */
	public boolean canClose() {
		// Browser.close lets the page run its unload handlers, and false keeps the tab open.
		return browser == null || browser.isDisposed() || browser.close();
	}

	/** Closes the tab if its page agrees. */
	public void close() {
		if (canClose()) {
			dispose();
		}
	}

	/** The tab is closing (close button, exit). */
	public void destroy() {
		// Unlike close, the page is not asked first.
		dispose();
	}

	/**
	 * Releases the content browser at once; the tab's widgets go on a later event-loop pass, after
	 * subclasses have released their own browsers.
	 */
	public void dispose() {
		// Set first, so the tab reports closed before its widgets are gone.
		closed = true;
		if (browser != null && !browser.isDisposed()) {
			BrowserInjector.disposeBrowser(browser);
		}
		// Deferred, so the current event can still finish with the tab's widgets.
		getDisplay().asyncExec(() -> {
			if (control != null && !control.isDisposed()) {
				control.dispose();
			}
			if (item != null && !item.isDisposed()) {
				item.dispose();
			}
		});
	}

	// ---- helpers

	private void onDisplay(Runnable r) {
		final Display display = getDisplay();
		// On the UI thread it runs at once; otherwise it is queued and runs after this call
		// returns.
		if (display.getThread() == Thread.currentThread()) {
			r.run();
		} else {
			display.asyncExec(r);
		}
	}
}
