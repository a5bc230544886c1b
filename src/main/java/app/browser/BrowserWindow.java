/*
 * Holds the browser application's shared state and helpers. The constructor reads its URLs from
 * bundle or system properties and publishes itself as the static instance; static pools, a page
 * downloader, a JSON mapper and a font cache are shared by all callers. openUrl picks a builder,
 * document or plain tab, and attachTab builds that tab's control later on the display thread.
 * handleKeyEvent drops copies of key presses, handles the new-tab shortcuts and forwards other
 * keys to the active tab. configureXulRunner sets the system properties SWT reads for the browser
 * runtime and profile.
 */
package app.browser;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.utils.FileUtils;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import concurrent.HttpPageDownloader;
import json.JsonMapper;

import java.beans.ConstructorProperties;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserWindow {
	/**
	 * Monitor that StartupTask holds while it creates controlBrowser.
	 */
	final Object lock = new Object[0];
	public final static Logger log = LoggerFactory.getLogger(BrowserWindow.class);

	/**
	 * The threads are daemon threads, and the exiting wrapper adds a shutdown hook, so these pools
	 * do not keep the JVM running.
	 */
	private static final ScheduledExecutorService scheduler = MoreExecutors
			.getExitingScheduledExecutorService((ScheduledThreadPoolExecutor) Executors
					.newScheduledThreadPool(10));

	private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(MoreExecutors
			.getExitingExecutorService((ThreadPoolExecutor) Executors.newFixedThreadPool(10)));

	private static final app.crawl.PageDownloader pageDownloader = new HttpPageDownloader(
			MoreExecutors.listeningDecorator(MoreExecutors.getExitingExecutorService((ThreadPoolExecutor) Executors
					.newCachedThreadPool())), 60, 60);


	static final JsonMapper serializer = new JsonMapper().build();

	/**
	 * Set by each constructor call, so getInstance returns the most recently built window, or null
	 * before any window is built.
	 */
	private static BrowserWindow instance;

	/**
	 * The constructor does not set this; it must be assigned before attachTab, StartupTask or
	 * ShutdownTask use it.
	 */
	public Display display;

	final URL workflowUrl, barnUrl;
	public final String dataUrl;
	final String startUrl, homeUrl;
	public final String origin;
	public final String apiUrl;
	MainWindow tabs;
	public Browser controlBrowser;
	/**
	 * contactFailed is set by NavigationListener or StartupTask's timer under the window's
	 * monitor, and both check it first, so the contact error box is shown at most once.
	 * ioButtonEnabled is true only for the exact value "true".
	 */
	boolean contactFailed, ioButtonEnabled;


	public String version;

	private BundleContext bundleContext;

	/**
	 * An unparsable homeUrl is replaced by a fixed fallback. The workflow, barn and api settings
	 * have no default and must parse as URLs, or construction fails with MalformedURLException.
	 */
	public BrowserWindow(String homeUrl, String version, BundleContext context) throws MalformedURLException {
		BrowserWindow.instance = this;
		this.version = version;
		bundleContext = context;

		URL validation;
		try {
			validation = new URL(homeUrl);
		} catch (MalformedURLException e) {
			validation = null;
		}

		this.homeUrl = validation != null ? homeUrl : "syvifen://webquery";

		workflowUrl = new URL(getSetting("browser.workflow.url", null));
		barnUrl = new URL(getSetting("browser.barn.url", null));
		dataUrl = getSetting("browser.data.url", null);
		startUrl = getSetting("browser.start.url", null);
		ioButtonEnabled = "true".equals(getSetting("browser.iobutton", null));
		apiUrl = originOf(new URL(getSetting("browser.api.url", null)));
		origin = originOf(workflowUrl);
	}

	/**
	 * With no bundle context this reads JVM system properties. With a context, the OSGi lookup
	 * searches framework properties and then system properties, and a missing key yields
	 * defaultValue.
	 */
	public final String getSetting(final String key, final String defaultValue) {
		if (bundleContext == null)
			return System.getProperty(key, defaultValue);
		final String result = bundleContext.getProperty(key);
		return result == null ? defaultValue : result;
	}

	private static String originOf(URL url) {
		final StringBuffer origin = new StringBuffer();
		origin.append(url.getProtocol()).append(":").append("//").append(url.getHost());
		if (url.getPort() >= 0)
			origin.append(':').append(Integer.toString(url.getPort()));
		origin.append('/');
		return origin.toString();
	}

	public final void openDocumentTabFor(BrowserTab tab) {
		openDocumentTab(BrowserPage.buildUrl(tab.getBrowser().getUrl()));
	}

	/**
	 * On the display thread the callable runs at once and its result or exception comes back as an
	 * already finished future. From any other thread it is queued with asyncExec, and the future
	 * completes when the UI thread runs it. Exceptions are returned in the future, never thrown.
	 */
	public static <X> ListenableFuture<X> callOnDisplay(final Callable<X> callable) {
		if (Display.getDefault().getThread() == Thread.currentThread()) {
			try {
				return Futures.immediateFuture(callable.call());
			} catch (Exception e) {
				return Futures.immediateFailedFuture(e);
			}
		}
		final SettableFuture<X> future = SettableFuture.create();
		Display.getDefault().asyncExec(new Runnable() {
			public final void run() {
				try {
					future.set(callable.call());
				} catch (Throwable e) {
					future.setException(e);
				}
			}
		});
		return future;
	}

	final List<String> getBlacklistedUrls() {
		return Arrays.asList("chrome://global/content/console.xul", BuilderPage.extractorUrl(),
				BuilderPage.builderUrl(), dataUrl);
	}

	/**
	 * Returns null unless the selected item is live, has a control and that control's shell is the
	 * active shell, so keys are not routed to a tab while another window has focus.
	 */
	public final BrowserTab getActiveTab() {
		final CTabItem selection;
		if ((selection = tabs.tabFolder.getSelection()) != null && !selection.isDisposed()
				&& selection.getControl() != null
				&& selection.getControl().getShell() == Display.getDefault().getActiveShell()) {
			return (BrowserTab) selection.getData(BrowserTab.class.getName());
		}
		return null;
	}

	final BrowserTab openTab(final Browser browser) {
		final CTabItem tab = tabs.addLoadingTab();
		final BrowserTab browserTab = createTab(browser);
		attachTab(tab, browserTab);
		return browserTab;
	}

	private static BrowserTab createTab(final Browser browser) {
		final BrowserTab browserTab = new BrowserTab();
		browserTab.setBrowser(browser);
		return browserTab;
	}

	final BrowserTab openBuilderTab(final String url) {
		CTabItem tab = tabs.addLoadingTab();
		BuilderPage page = new BuilderPage();
		page.currentUrl = url;
		attachTab(tab, page);
		return page;
	}

	final BrowserTab openDocumentTab(String url) {
		CTabItem tab = tabs.addLoadingTab();
		BrowserPage page = new BrowserPage();
		page.currentUrl = url;
		attachTab(tab, page);
		return page;
	}

	/**
	 * Goes through openUrl, so a start URL that is a builder or document URL opens that kind of
	 * tab.
	 */
	final BrowserTab openStartPage() {
		return openUrl(startUrl);
	}

	/**
	 * Builder URLs are checked before document URLs; plain http(s) and the start URL itself (of any
	 * scheme) open an ordinary tab. Anything else goes to openStartPage.
	 */
	public final BrowserTab openUrl(String url) {
		if (BuilderPage.isBuilderUrl(url)) {
			return openBuilderTab(BuilderPage.extractBuilderUrl(url));
		} else if (BrowserPage.isDocumentUrl(url)) {
			return openDocumentTab(BrowserPage.extractDocumentUrl(url));
		} else if (url.startsWith("http://") || url.startsWith("https://") || url.equals(startUrl)) {
			// open new tab
			final CTabItem item = tabs.addLoadingTab();
			// Navigation is requested before attachTab queues control creation, so the address is
			// in place when the control is built.
			final BrowserTab browserTab = createTab(null);
			browserTab.navigate(url);
			attachTab(item, browserTab);
			return browserTab;
		} else {
			// For a non-null startUrl this recurses at most once, because openUrl(startUrl) always
			// matches one of the branches above.
			return openStartPage();
		}
	}

	public static ToolbarButton createButton(final Composite composite, String text, final Runnable run) {
		return new ToolbarButton(composite, 32, text, run);
	}

	/**
	 * The last key press handled. SWT's WebKit browser hands a key the page did not use back to
	 * itself and its parents, after the presses that followed it (WebKit answers later), so the
	 * display filter sees the same press again, with its time; Gecko did not.
	 */
	private Event lastKeyEvent;

	final void handleKeyEvent(Event event) {
		// A press older than the last one (wrap-safe), or the last one again, is a copy: skip it.
		// Key repeats carry a new time; events without a time (0) are never taken for copies.
		final Event last = lastKeyEvent;
		// Example: after a press at time 500, a copy arriving with time 480 gives 480 - 500 = -20
		// < 0 and is dropped. Comparing by subtraction still works when the int time wraps past
		// its maximum.
		if (event.time != 0 && last != null && (event.time - last.time < 0 || event.time == last.time
				&& event.keyCode == last.keyCode && event.stateMask == last.stateMask)) {
			return;
		}
		lastKeyEvent = event;
		// MOD1 is the platform's main modifier. The 't' case has no body and falls through to 'n',
		// and doit = false keeps the press from reaching the focused widget.
		if ((event.stateMask & SWT.MOD1) != 0) {
			switch (event.keyCode) {
				case 't':

				case 'n':
					event.doit = false;
					try {
						openStartPage();
					} catch (Exception e) {
						log.error("Error", e);
					}
					return;
			}
		}

		final BrowserTab activeTab = getActiveTab();
		if (activeTab != null) {
			activeTab.onKeyDown(event);
		}
	}

	/**
	 * The runtime folder is taken from the "xul" system property if set, or else from a xulrunner
	 * folder in the install location. A missing folder only prints a warning, and its path is
	 * still set.
	 */
	public static void configureXulRunner() throws IOException {
		System.setProperty("org.eclipse.swt.browser.MOZ_PROFILE_PATH", new File(
				FileUtils.getUserStorageDirectory(), "mozilla").getAbsolutePath());

		final File xulRunnerCandidate;
		if (System.getProperty("xul") != null)
			xulRunnerCandidate = new File(System.getProperty("xul"));
		else {
			File appDir = new File(FileLocator.toFileURL(Platform.getInstallLocation().getURL()).getPath());
			xulRunnerCandidate = new File(appDir, "xulrunner");
		}

		if (!xulRunnerCandidate.exists() || !xulRunnerCandidate.isDirectory())
			System.err.println(new StringBuilder("xulrunner(").append(xulRunnerCandidate.getAbsolutePath()).append(") not a directory or doesn't exist!").toString());
		System.setProperty("org.eclipse.swt.browser.XULRunnerPath", xulRunnerCandidate.getAbsolutePath());

		// On every call, the bundled prefs/user.js overwrites defaults/preferences/user.js in the
		// runtime folder. mkdirs first creates that folder chain if it is absent.
		final File prefsRoot = new File(new File(xulRunnerCandidate, "defaults"), "preferences");
		prefsRoot.mkdirs();
		try (final InputStream source = BrowserWindow.class.getClassLoader().getResourceAsStream("prefs/user.js");
				final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(prefsRoot, "user.js"), false))) {
			FileUtils.copy(source, out);
		}

		if (SWTUtils.getOs() == Constants.OS.WINDOWS) {
			if (System.getenv("APPDATA") != null) {
				File mozillaPrefs = new File(new StringBuilder(System.getenv("APPDATA"))
						.append(File.separator).append("Mozilla").append(File.separator)
						.append("eclipse").append(File.separator).append("prefs.js").toString());
				if (mozillaPrefs.exists()) {
					mozillaPrefs.delete();
				}
			}
		}
		log.warn("Using xul @ {}", System.getProperty("org.eclipse.swt.browser.XULRunnerPath"));
	}

	static {
		new File("/home/user/workspace/app/com.example.builder");
	}

	/**
	 * Each size and style pair builds one Font. With no size or expiry bound, entries stay until
	 * invalidated, and the removal listener then disposes the font.
	 */
	private static final LoadingCache<FontKey, Font> fontCache = CacheBuilder.newBuilder()
			.removalListener(new RemovalListener<FontKey, Font>() {
				public final void onRemoval(RemovalNotification<FontKey, Font> notification) {
					notification.getValue().dispose();
				}
			}).build(new CacheLoader<FontKey, Font>() {
				public final Font load(FontKey key) {
					// Integer arithmetic, multiplying before dividing. Example: size 12 stays 12
					// at 96 dpi and becomes 12 * 96 / 144 = 8 at 144 dpi.
					int defaultHeight = 96;
					int height = defaultHeight * key.size / Display.getDefault().getDPI().y;
					try {
						// Each named font is tried in turn, and a constructor exception moves on
						// to the next. An exception from the last one escapes getUnchecked as an
						// UncheckedExecutionException.
						return new Font(null, "Segoe UI", height, key.style);
					} catch (Exception e) {
						// fall back to the next font
					}
					try {
						return new Font(null, "Tahoma", height, key.style);
					} catch (Exception e) {
						// fall back to the next font
					}
					return new Font(null, "SansSerif", height, key.style);
				}
			});

	public static Font getFont(int size) {
		return getFont(size, SWT.NONE);
	}

	public static Font getFont(int size, int style) {
		// Callers share cached instances and must not dispose them; the cache's removal listener
		// does that.
		return fontCache.getUnchecked(new FontKey(size, style));
	}

	static final class FontKey {
		final int size;
		final int style;

		@ConstructorProperties({"size", "style"})
		public FontKey(int size, int style) {
			this.size = size;
			this.style = style;
		}

		@Override
		public final boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof FontKey))
				return false;
			final FontKey other = (FontKey) o;
			return size == other.size && style == other.style;
		}

		@Override
		public final int hashCode() {
			// Example: size 12, style 1 gives (31 + 12) * 31 + 1 = 1334.
			return (31 + size) * 31 + style;
		}

		@Override
		public final String toString() {
			return "SyviFen.FontSpec(size=" + size + ", style=" + style + ")";
		}
	}

	/**
	 * Callable from any thread, since the box is shown later via asyncExec. open blocks until the
	 * user closes it, and the temporary shell is then disposed. A null message prints as "null".
	 */
	public static void showError(final String message, final Throwable error) {
		SwtUI.run().getDisplay().asyncExec(new Runnable() {
			public final void run() {
				final Shell shell = new Shell();
				final MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setText("Error");
				mb.setMessage(new StringBuilder(String.valueOf(message)).append("\n\n").append(error).toString());
				mb.open();
				shell.dispose();
			}
		});
	}

	/**
	 * All widget work is deferred to the display thread, so this returns before the tab exists. If
	 * the tab was closed in the meantime, only its placeholder item is disposed.
	 */
	void attachTab(final CTabItem tab, final BrowserTab browserTab) {
		display.asyncExec(new Runnable() {
			public final void run() {
				final MainWindow tabs = BrowserWindow.this.tabs;

				if (browserTab.isClosed()) {
					if (!tab.isDisposed())
						tab.dispose();
				} else {
					browserTab.createControl(tabs.tabFolder);

					// idx is the last item's index, and the bar shows only when idx > 1. Two items
					// give idx 1 and a hidden bar.
					int idx = tabs.tabFolder.getItemCount() - 1;
					tabs.setTabBarVisible(idx > 1);
					CTabItem item = tab != null ? tab : new CTabItem(tabs.tabFolder, SWT.CLOSE, idx);
					item.setData(BrowserTab.class.getName(), browserTab);
					browserTab.initialize();
					item.setControl(browserTab.getControl());
					browserTab.setTabItem(item);
					// Selection is queued as a further asyncExec, so it runs after this runnable
					// has finished wiring the item.
					tabs.tabFolder.getDisplay().asyncExec(new TabSelector(tabs, item, browserTab));
				}
			}
		});
	}

	public static ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	public static ListeningExecutorService getExecutor() {
		return executor;
	}

	public static app.crawl.PageDownloader getPageDownloader() {
		return pageDownloader;
	}

	public static JsonMapper getSerializer() {
		return serializer;
	}

	public static BrowserWindow getInstance() {
		return instance;
	};

}
