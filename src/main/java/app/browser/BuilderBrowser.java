/*
 * A browser tab for recording pages. It hosts a main browser for the wizard page and a secondary
 * browser, both supplied by subclasses, and exposes Java APIs to their pages through bridge
 * sessions. It also handles Alt shortcuts and manages a preview browser that temporarily replaces
 * the content browser. initBindings and createRecordingSession register the APIs and queue scripts
 * to run before or after page load. Which scripts are queued depends on the "uncompiled" property,
 * read once at class load. Busy state and preview share the controlsDisabled flag, which onFocus
 * checks; PreviewLoader, PreviewProgressListener and FocusWatcher use the package-private fields.
 */
package app.browser;

import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.syvifen.builder.api.browser.CookieApi;
import com.syvifen.builder.api.browser.IOApi;
import com.syvifen.builder.api.builder.BuilderApi;
import com.syvifen.builder.api.builder.ImportExportHelper;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.crawler.CrawlerApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jsbridge.BrowserInjector;
import app.shims.ShimScripts;
import webquery.WebQueryHelper;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BuilderBrowser extends BrowserTab {
	/**
	 * Read only in uncompiled mode: its .js files, sorted by path, are joined into the injected
	 * bundle.
	 */
	static final File SCRIPT_DIR;
	static final Logger LOG = LoggerFactory.getLogger(BuilderBrowser.class);
	/**
	 * True when the system property "uncompiled" equals "true" in any letter case, for example
	 * -Duncompiled=TRUE. It is read once at class load, so setting the property later has no
	 * effect.
	 */
	static final boolean UNCOMPILED;
	/**
	 * Only these recording API methods are exposed to the main page by initBindings;
	 * createRecordingSession registers the same API without this list.
	 */
	private static final String[] EXPOSED_METHODS;
	public final CookieApi cookies;
	CookieApi previewCookies;
	Browser previewBrowser;
	BuilderApi builderApi;
	public CrawlerApi crawlerApi;
	String currentUrl;
	/**
	 * Set while busy or while a preview is shown; while it holds, onFocus does nothing.
	 */
	boolean controlsDisabled;
	/**
	 * Scheduled only on macOS by startFocusWatch; FocusWatcher cancels it once the main browser is
	 * disposed.
	 */
	ScheduledFuture<?> focusWatchTask;
	
	static {
	    SCRIPT_DIR = new File("/home/dev/workspace/builder-js");
	    UNCOMPILED = "true".equalsIgnoreCase(System.getProperty("uncompiled"));
	    EXPOSED_METHODS = new String[] {"onAction", "updateActions", "pressEnter", "generateMatches", "normalizeXHtml", "onLoad", "setTimeout", "selection", "captureTable", "normalizeTable", "alert", "confirm", "isRecordingLoginSteps"};
	}
	
    public BuilderBrowser() {
        new WebQueryHelper();
        // There are two separate cookie stores: cookies serves the recorded pages, and
        // previewCookies serves the preview and can be replaced by setPreviewCookies.
        this.cookies = new CookieApi();
        this.previewCookies = new CookieApi();
        this.setBrowserMode(false);
    }
    
    @Override
    public final void handleKey(final Event event) {
        super.handleKey(event);
        // Alt shortcuts are handled after the base class has handled the key.
        if ((event.stateMask & SWT.ALT) == SWT.ALT) {
            // Only Alt+1, Alt+/, Alt+\, Alt+a, Alt+i and Alt+e act. Any other key keeps the
            // event.doit value the base class left.
            switch (event.keyCode) {
                case '1': {
                    this.resetView();
                    break;
                }
                case '/': {
                    this.setActiveBrowser(this.getMainBrowser());
                    break;
                }
                case '\\': {
                    this.setActiveBrowser(this.getSecondaryBrowser());
                    break;
                }
                case 'a': {
                    this.builderApi.message(ViewType.WIZARD, new Message("advancedoptions", null));
                    break;
                }
                case 'i': {
                    // Import runs on the background executor; a failed import is logged.
                    BrowserWindow.getExecutor().submit(new Runnable() {
                        @Override
                        public final void run() {
                            final ImportExportHelper helper = new ImportExportHelper();
                            Futures.addCallback(helper.importConfiguration(BuilderBrowser.this.builderApi), new FutureCallback<WebQueryUncompiledConfiguration>() {
                                public void onSuccess(final WebQueryUncompiledConfiguration config) {
                                    // On success the imported configuration is serialized and
                                    // passed to the import function of the main page.
                                    BrowserInjector.runScriptAsync(BuilderBrowser.this.getMainBrowser(), (new StringBuilder()).append("syvifen.import(").append(BrowserWindow.getSerializer().serialize(config)).append(");").toString());
                                }
                                
                                public void onFailure(final Throwable t) {
                                    LOG.error("Import failed", t);
                                }
                            });
                        }
                    });
                    // Clearing doit stops the key from reaching the widget. Only the import and
                    // export shortcuts consume the key this way.
                    event.doit = false;
                    break;
                }
                case 'e': {
                    // Export is posted to the UI thread with asyncExec, while import runs on the
                    // background executor.
                    this.getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            final ImportExportHelper helper = new ImportExportHelper();
                            helper.exportConfiguration(BuilderBrowser.this.builderApi);
                        }
                    });
                    event.doit = false;
                    break;
                }
            }
        }
    }
    
    public abstract Browser getMainBrowser();
    
    public abstract Browser getSecondaryBrowser();
    
    @Override
    public final String navigate(final String url) {
        // The base navigate returns the URL it loads, or null when it declines. Only a non-null
        // result is reported to the builder API.
        final String navUrl = super.navigate(url);
        if (navUrl == null) {
            return null;
        }
        this.builderApi.onBrowseTo(navUrl);
        return navUrl;
    }
    
    /**
     * Navigates the same way, but without telling builderApi about the new URL.
     */
    public final void navigateWithoutNotify(final String url) {
        super.navigate(url);
    }
    
    @Override
    public final boolean canClose() {
        // The tab may close when there is no main browser, when that browser is already disposed,
        // or when its close() agrees. Because of short-circuiting, close() is only called on a
        // live browser.
        return this.getMainBrowser() == null || this.getMainBrowser().isDisposed() || this.getMainBrowser().close();
    }
    
    @Override
    public final void dispose() {
        // Base disposal runs first. The bridge state of both browsers is released after it,
        // secondary before main.
        super.dispose();
        BrowserInjector.disposeBrowser(this.getSecondaryBrowser());
        BrowserInjector.disposeBrowser(this.getMainBrowser());
    }
    
    protected final void startFocusWatch() {
        // On macOS only, FocusWatcher first runs one second from now, then runs again one second
        // after each run ends.
        if (SWTUtils.IS_OSX) {
            this.focusWatchTask = BrowserWindow.getScheduler().scheduleWithFixedDelay(new FocusWatcher(this),
            		1L, 1L, TimeUnit.SECONDS);
        }
    }
    
    @Override
    protected final void onBugReport() {
        this.builderApi.message(ViewType.WIZARD, new Message("bug", null));
    }
    
    @Override
    protected final void onStart() {
    }
    
    @Override
    protected final boolean isAllowed(final String url) {
        return true;
    }
    
    @Override
    protected final void openImportSite() {
        new ImageFetcher(this.importBrowser, this.getHomeBrowser()).fetch("http://builder.example");
    }
    
    /**
     * May be called from any thread, because the change is posted to the UI thread. Leaving busy
     * enables every panel control and then calls onFocus, which now passes because
     * controlsDisabled is false.
     */
    public final void setBusy(final boolean busy) {
        this.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (busy) {
                    BuilderBrowser.this.controlsDisabled = true;
                    for (final Control control : BuilderBrowser.this.panel.getChildren()) {
                        control.setEnabled(false);
                    }
                }
                else {
                    BuilderBrowser.this.controlsDisabled = false;
                    for (final Control control : BuilderBrowser.this.panel.getChildren()) {
                        control.setEnabled(true);
                    }
                    BuilderBrowser.this.onFocus();
                }
            }
        });
    }
    
    /**
     * Builds a JS statement that sets a window property. For example, key "blacklist" with value
     * "[1]" gives window['blacklist']=[1]. The value is inserted as raw code, so it must be a
     * valid JS expression, and the key must hold no single quote.
     */
    private static String buildWindowAssignment(final String key, final String value) {
        return (new StringBuilder()).append("window['").append(key).append("']=").append(value).toString();
    }
    
    @Override
    protected final void initBindings(final BrowserInjector injector) {
        // builderApi is only created here, so handleKey, navigate, onBugReport and
        // createRecordingSession all need initBindings to have run first.
        this.builderApi = new BuilderApi(this);
        injector.registerApi("recording", Suppliers.ofInstance(this.builderApi), null,
        		EXPOSED_METHODS);
        injector.registerApi("cookie", Suppliers.ofInstance(this.cookies), null);
        this.prepareSession();
        // In uncompiled mode the files are read inside the callable, when the injector calls it.
        // In compiled mode the script string is fixed here, once, through Callables.returning.
        if (BuilderBrowser.UNCOMPILED) {
            injector.addBeforeScript(new Callable() {
                @Override
                public final Object call() throws IOException {
                    final File[] files = BuilderBrowser.SCRIPT_DIR.listFiles(new FilenameFilter() {
                        @Override
                        public final boolean accept(final File file, final String name) {
                            return name.endsWith(".js");
                        }
                    });
                    // listFiles gives no fixed order, so sorting by path makes the join order
                    // stable: a.js always comes before b.js.
                    Arrays.sort(files);
                    // The window['__syvifen_loaded'] guard keeps the bundle from running twice in
                    // one window, and the try/catch logs failures to the console instead of
                    // throwing them into the page.
                    final StringBuilder b = (new StringBuilder()).append("try{(function(){ if (window['__syvifen_loaded']) {return;} window['__syvifen_loaded'] = true;");
                    for (final File file : files) {
                        b.append(Files.toString(file, Charsets.UTF_8));
                    }
                    b.append("})()}catch(e){if(console) console.error('injection fail',e);}");
                    return injector.obfuscateApiNames(b.toString());
                }
            });
            injector.addBeforeScript(Callables.returning(injector.obfuscateApiNames(ShimScripts.loadShims())));
        }
        else {
            injector.addBeforeScript(Callables.returning(injector.obfuscateApiNames((new StringBuilder())
            		.append("try{(function(){ if (window['__syvifen_loaded']) {return;} window['__syvifen_loaded'] = true;")
            		.append(ScriptLoader.getScript()).append("})()}catch(e){if(console) console.error('injection fail',e);}").toString())));
            injector.addBeforeScript(Callables.returning(injector.obfuscateApiNames(ShimScripts.polyfillScript())));
        }
    }
    
    /** The wizard, whose page calls the tab's APIs (the content browser is getTabBrowser). */
    @Override
    public final Browser getBrowser() {
        return this.getMainBrowser();
    }

    /** The tab itself: its setBusy shows the busy state. */
    public final BuilderBrowser getCursorState() {
        return this;
    }
    
    @SneakyThrows
    protected final BrowserInjector createRecordingSession(final String id, final Browser b, final ViewType view, final String url) {
        this.initBrowser(b);
        final BrowserInjector session = new BrowserInjector(id, b);
        session.urlPrefix = new URL(url).getHost();
        session.registerApi("recording", Suppliers.ofInstance(this.builderApi), null);
        final boolean hasCollectedData = this.prepareSession();
        if (hasCollectedData && (view == ViewType.WIZARD || view == ViewType.EXTRACTOR)) {
        }
        if (view == ViewType.WIZARD) {
            session.registerApi("cookie", Suppliers.ofInstance(this.cookies), null);
            // pcookie goes through a supplier that reads the field on each get, so a store swapped
            // in later by setPreviewCookies is the one returned.
            session.registerApi("pcookie", new Supplier<CookieApi>() {
                @Override
                public final CookieApi get() {
                    return BuilderBrowser.this.previewCookies;
                }
            }, null);
            session.registerApi("io", Suppliers.ofInstance(new IOApi(this)), null);
            // The new crawler API is also stored in the public crawlerApi field.
            session.registerApi("crawler", Suppliers.ofInstance(this.crawlerApi = new CrawlerApi(this, this.getMainBrowser(), this.getSecondaryBrowser())), null);
            b.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(final DisposeEvent e) {
                    // When the browser is disposed, the page's window.listener is removed from the
                    // request and response observer topics. The finally clears the variable even
                    // if one of the removals throws.
                    b.execute("var observerService; try {observerService = Components.classes['@mozilla.org/observer-service;1'].getService(Components.interfaces.nsIObserverService);observerService.removeObserver(window.listener,'http-on-examine-response');observerService.removeObserver(window.listener,'http-on-examine-merged-response');observerService.removeObserver(window.listener,'http-on-examine-cached-response');observerService.removeObserver(window.listener, 'http-on-modify-request');} finally{ observerService = null };");
                }
            });
            if (BuilderBrowser.UNCOMPILED) {
                session.addBeforeScript(new Callable() {
                    @Override
                    public final Object call() {
                        return buildWindowAssignment("blacklist", ServiceInit.blacklistScript());
                    }
                });
                // Uncompiled: the control script is rebuilt from SCRIPT_DIR each time it is
                // called. Compiled: it is built once here from the packaged script through
                // scriptTemplate.
                session.addAfterScript(new UncompiledControlScript(this, session));
                session.addBeforeScript(Callables.returning(session.obfuscateApiNames(ShimScripts.loadShims())));
            }
            else {
                session.addAfterScript(Callables.returning(buildWindowAssignment("blacklist", ServiceInit.blacklistScript())));
                session.addAfterScript(Callables.returning(this.loadControlScript(this.scriptTemplate.fill(ScriptLoader.getScript()))));
                session.addBeforeScript(Callables.returning(ShimScripts.polyfillScript()));
            }
        }
        return session;
    }
    
    @SneakyThrows
    String loadControlScript(final String script) {
        // Reads control.js from the classpath and replaces the exact placeholder, "alert('hi')"
        // with its double quotes, by the script serialized as a string. If the placeholder is
        // absent, the template comes back unchanged.
        return Resources.toString(BuilderBrowser.class.getClassLoader().getResource("control.js"), Charsets.UTF_8).replace("\"alert('hi')\"", BrowserWindow.getSerializer().serialize(script));
    }
    
    @Override
    protected final void onShow() {
    }
    
    public final void setPreviewCookies(final boolean enabled, final CookieApi cookies) {
        // The store is assigned before the loader is posted, so the preview session that
        // PreviewLoader registers gets this store. enabled becomes the loader's lazyLoad flag.
        this.previewCookies = cookies;
        this.getDisplay().asyncExec(new PreviewLoader(this, enabled));
    }
    
    public final void closePreview() {
        // Runs on the UI thread and does nothing if no preview was ever opened. It undoes
        // PreviewLoader.run: it clears the page's previewWindowId, disposes the preview, shows the
        // content browser and returns it to the layout, re-enables the panel, and lays out the
        // pane again.
        this.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (BuilderBrowser.this.previewBrowser == null) {
                    return;
                }
                BrowserInjector.runScriptAsync(BuilderBrowser.this.getMainBrowser(), "window.previewWindowId=null");
                BuilderBrowser.this.previewBrowser.dispose();
                BuilderBrowser.this.browser.setVisible(true);
                ((GridData)BuilderBrowser.this.browser.getLayoutData()).exclude = false;
                BuilderBrowser.this.controlsDisabled = false;
                for (final Control control : BuilderBrowser.this.panel.getChildren()) {
                    control.setEnabled(true);
                }
                BuilderBrowser.this.onFocus();
                BuilderBrowser.this.contentPane.layout();
            }
        });
    }
    
    @Override
    protected final void onFocus() {
        // While busy or previewing, focus requests are ignored.
        if (this.controlsDisabled) {
            return;
        }
        super.onFocus();
    }
    
    public abstract void setRecordingEnabled(final boolean enabled);
    
    public abstract BrowserInjector getSession();
    
    public abstract void setMode(final int mode);
    
    public static void reset() {
    }
    
    @Override
    protected final List<Browser> getBrowsers() {
        // Returns the home, main and secondary browsers, in that order.
        return Arrays.asList(this.getHomeBrowser(), this.getMainBrowser(), this.getSecondaryBrowser());
    }
}
