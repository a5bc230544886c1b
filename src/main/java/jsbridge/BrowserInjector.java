package jsbridge;

import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.BrowserWindow;
import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Java objects one {@link Browser} exposes to its pages, and the scripts injected into every
 * page it loads. Created and used on the UI thread; from then on each top-level page of the
 * browser (of the host {@link #urlPrefix}, when set) gets:
 * <ul>
 * <li>before its own scripts run: one object per registered API, e.g. {@code recording}, then the
 * before-scripts. {@code recording.m(a, b)} calls the Java method synchronously and returns its
 * result; {@code recording.m(a, b, function (err, res) {...})} calls it on the scheduler and answers
 * through the callback. Arguments travel as JSON. The bridge function behind these objects exists
 * from the end of parsing (SWT's BrowserFunction): pages call APIs from DOMContentLoaded, load
 * or later;</li>
 * <li>when the page has loaded, the after-scripts.</li>
 * </ul>
 * Each script text is asked for again on every load.
 * The bridge function behind the API objects and the page functions the builder script defines
 * have hidden names (see {@link #obfuscateApiNames}).
 */
public class BrowserInjector {

    static final Logger LOG = LoggerFactory.getLogger(BrowserInjector.class);

    /** The names a script may use that pages must not see. */
    private static final Pattern API_NAMES = Pattern.compile("\\b(?:__callJavaApi|callJavaApiCallbacks|syvifen_\\w+)\\b");
    /**
     * Random per process: the hidden names stay the same throughout one run, but pages cannot know
     * them in advance.
     */
    private static final String KEY = Long.toHexString(new SecureRandom().nextLong());

    private static final Pattern NOSCRIPT = Pattern.compile("<noscript[^>]*>(.*?)</noscript>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META_REFRESH = Pattern.compile("<meta[^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern REFRESH_URL = Pattern.compile("url\\s*=\\s*['\"]?([^'\">]+)", Pattern.CASE_INSENSITIVE);

    /** Injection happens only into pages of this host, when set. */
    public String urlPrefix;

    final String windowName;
    final Browser browser;
    private final Map<String, ApiDescriptor> apis = new ConcurrentHashMap<String, ApiDescriptor>();
    private final List<Callable<?>> beforeScripts = new CopyOnWriteArrayList<Callable<?>>();
    private final List<Callable<?>> afterScripts = new CopyOnWriteArrayList<Callable<?>>();
    /**
     * False until attach() is called, so the callback names stay plain at first.
     */
    private boolean obfuscateCallbacks;
    private BrowserFunction function;

    public BrowserInjector(String windowName, final Browser browser) {
        this.windowName = windowName;
        this.browser = browser;
        // The bridge function must exist before installScripts(), whose updateUserScript call
        // restores SWT's scripts for its BrowserFunctions.
        this.function = new JsBridge(this, false).createFunction(browser);
        installScripts();
        browser.addLocationListener(new LocationListener() {
            public void changing(LocationEvent event) {
                // Rebuilt before each navigation, so the before-scripts are asked for again and
                // the new document gets their current text.
                installScripts();
            }

            public void changed(LocationEvent event) {
            }
        });
        browser.addProgressListener(new ProgressListener() {
            public void changed(ProgressEvent event) {
            }

            public void completed(ProgressEvent event) {
                // The URL is the one loaded now, so the host check holds for the page that
                // completed.
                if (isInjected(browser.getUrl())) {
                    for (Callable<?> script : afterScripts) {
                        browser.execute(scriptText(script));
                    }
                }
            }
        });
    }

    /** An API open to every page (origin null) or to pages whose URL starts with origin. */
    public void registerApi(String name, Supplier<?> api, String origin) {
        // Registering a name again replaces the earlier API. The new object reaches pages from
        // their next load.
        apis.put(name, new ApiDescriptor(api, name, null, origin));
        installScripts();
    }

    /** As {@link #registerApi(String, Supplier, String)}, limited to the listed methods (null: all). */
    public void registerApi(String name, Supplier<?> api, String origin, String... methods) {
        // ImmutableSet.copyOf rejects null method names with a NullPointerException.
        apis.put(name, new ApiDescriptor(api, name, methods == null ? null : ImmutableSet.copyOf(methods), origin));
        installScripts();
    }

    public ApiDescriptor getApi(String name) {
        return apis.get(name);
    }

    public void addBeforeScript(Callable<?> script) {
        beforeScripts.add(script);
        installScripts();
    }

    public void addAfterScript(Callable<?> script) {
        // No reinstall is needed: after-scripts are read and run on each completed load, not
        // through the user script.
        afterScripts.add(script);
    }

    /** Whether the callbacks answering the page's calls use the hidden names too. */
    public void attach(boolean obfuscateCallbacks) {
        // Set before installScripts(), since apiScript() reads it.
        this.obfuscateCallbacks = obfuscateCallbacks;
        // The old function is disposed before its replacement is created with the new naming.
        function.dispose();
        function = new JsBridge(this, obfuscateCallbacks).createFunction(browser);
        installScripts();
    }

    /**
     * The script with each bridge name and page-function name ({@code syvifen_...}) replaced by
     * its hidden name: the same one in every script of this process, and different in each run.
     */
    public String obfuscateApiNames(String script) {
        final Matcher m = API_NAMES.matcher(script);
        final StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Each name becomes "_" plus 16 hex digits of SHA-1 over KEY and the name, 17
            // characters in all. Hex holds no "$" or "\", so appendReplacement needs no quoting.
            m.appendReplacement(out, "_" + Hashing.sha1().hashString(KEY + m.group(), Charsets.UTF_8).toString().substring(0, 16));
        }
        m.appendTail(out);
        return out.toString();
    }

    private boolean isInjected(String location) {
        // Without a prefix, every page gets the scripts.
        if (urlPrefix == null) {
            return true;
        }
        try {
            // The host must be equal, not merely start with the prefix. URLs Java cannot parse,
            // such as about:blank, get nothing.
            return urlPrefix.equals(new URL(location).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    private String scriptText(Callable<?> script) {
        try {
            // A script returning null injects the text "null".
            return String.valueOf(script.call());
        } catch (Exception e) {
            // A failing script logs and yields an empty string, so the other scripts still run.
            LOG.error("Script for {} failed", windowName, e);
            return "";
        }
    }

    /**
     * Makes WebKitGTK run the API objects and the before-scripts (asked for now) at the start of
     * each top-level document of the browser, ahead of the page's own scripts; pages of other
     * hosts than urlPrefix skip them. SWT keeps such scripts only for its BrowserFunctions
     * (updateUserScript), so they are restored first, through SWT's internals.
     */
    private void installScripts() {
        final StringBuilder script = new StringBuilder(apiScript());
        for (Callable<?> before : beforeScripts) {
            // The ";\n" keeps a script with no final semicolon, or one ending in a line comment,
            // from merging with the next.
            script.append(";\n").append(scriptText(before));
        }
        final String guarded = urlPrefix == null ? script.toString()
                : "if(location.hostname===" + BrowserWindow.getSerializer().serialize(urlPrefix) + "){" + script + "\n}";
        try {
            final Object webBrowser = webBrowser(browser);
            final Method update = webBrowser.getClass().getDeclaredMethod("updateUserScript");
            update.setAccessible(true);
            // This must come before add_script: it puts back SWT's own user scripts, and ours is
            // added after them.
            update.invoke(webBrowser);
            final Field webView = webBrowser.getClass().getDeclaredField("webView");
            webView.setAccessible(true);
            final Class<?> gtk = webBrowser.getClass().getClassLoader().loadClass("org.eclipse.swt.internal.webkit.WebKitGTK");
            final Object manager = gtk.getMethod("webkit_web_view_get_user_content_manager", long.class).invoke(null, webView.get(webBrowser));
            final Object userScript = gtk.getMethod("webkit_user_script_new", byte[].class, int.class, int.class, long.class, long.class)
                    .invoke(null, (guarded + '\0').getBytes(Charsets.UTF_8), 1, 0, 0L, 0L);
            gtk.getMethod("webkit_user_content_manager_add_script", long.class, long.class).invoke(null, manager, userScript);
            // Releases only this reference; the content manager keeps its own after add_script.
            gtk.getMethod("webkit_user_script_unref", long.class).invoke(null, userScript);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure means the engine is not WebKitGTK, e.g. on another SWT
            // backend.
            throw new IllegalStateException("Engine without WebKitGTK user scripts", e);
        }
    }

    /** SWT's engine object (its WebKit) behind the browser. */
    private static Object webBrowser(Browser browser) throws ReflectiveOperationException {
        final Field webBrowserField = Browser.class.getDeclaredField("webBrowser");
        webBrowserField.setAccessible(true);
        return webBrowserField.get(browser);
    }

    /**
     * The page's own scripts on or off, for the documents the browser parses from now on. SWT's
     * setJavascriptEnabled stops all JavaScript on WebKit, evaluate and execute included; WebKitGTK's
     * enable-javascript-markup (set through SWT's internals) stops only the page's script elements
     * and handler attributes, so the program's scripts (evaluate, execute, injected scripts,
     * BrowserFunctions) keep running, as they did on Gecko. On the UI thread.
     */
    public static void setPageScriptsEnabled(Browser browser, boolean enabled) {
        try {
            final Object webBrowser = webBrowser(browser);
            final Method set = webBrowser.getClass().getDeclaredMethod("webkit_settings_set", byte[].class, int.class);
            set.setAccessible(true);
            // The setting name is passed as a C string with a terminating '\0'. The boolean
            // travels as 1 or 0.
            set.invoke(webBrowser, "enable-javascript-markup\0".getBytes(Charsets.UTF_8), enabled ? 1 : 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Engine without WebKitGTK settings", e);
        }
    }

    /** The page side of the bridge: one object per registered API. */
    private String apiScript() {
        // The Proxy hands back a function for any string property; symbol lookups get undefined. A
        // trailing function argument becomes the callback and gets a random id such as "c4fzyo2";
        // id false means a synchronous call. undefined is sent as null, since
        // JSON.stringify(undefined) yields no string. The bridge is always called by its hidden
        // name.
        final String script = "(function(){function api(name){return new Proxy({},{get:function(target,method){"
                + "if(typeof method!=='string')return undefined;return function(){"
                + "var args=Array.prototype.slice.call(arguments),cb=typeof args[args.length-1]==='function'?args.pop():null,id=false;"
                + "if(cb){id='c'+Math.random().toString(36).slice(2);"
                + "(window.callJavaApiCallbacks=window.callJavaApiCallbacks||{})[id]=cb;}"
                + "var r=window[" + BrowserWindow.getSerializer().serialize(obfuscateApiNames("__callJavaApi"))
                + "].apply(window,[name,method,id].concat(args.map(function(a){return JSON.stringify(a===undefined?null:a);})));"
                + "return cb||r==null?null:JSON.parse(r);};}});}"
                + BrowserWindow.getSerializer().serialize(apis.keySet()) + ".forEach(function(n){window[n]=api(n);});})();";
        // Hides the callback registry and syvifen_ names only when attach(true) asked for it.
        return obfuscateCallbacks ? obfuscateApiNames(script) : script;
    }

    /** Runs the script on the UI thread later; the caller does not wait. */
    public static void runScriptAsync(final Browser browser, final String script) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // The browser may be disposed before the runnable gets its turn.
                if (!browser.isDisposed()) {
                    browser.execute(script);
                }
            }
        });
    }

    /** The value of a function body ending in {@code return}, evaluated on the UI thread. */
    @SuppressWarnings("unchecked")
    public static <X> ListenableFuture<X> evaluateScriptAsync(final Browser browser, final String body) {
        final SettableFuture<X> result = SettableFuture.create();
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                try {
                    // Failures go into the future; nothing is thrown on the UI thread.
                    result.set((X) browser.evaluate(body));
                } catch (Throwable t) {
                    result.setException(t);
                }
            }
        });
        return result;
    }

    /** The value of an expression statement such as {@code (function(){...})();}. */
    public static Object evaluateScript(final Browser browser, final String script) {
        return onDisplay(new Callable<Object>() {
            public Object call() {
                // SWT's evaluate runs a function body, so the statement is turned into a return.
                return browser.evaluate("return " + script);
            }
        });
    }

    public static void executeScript(final Browser browser, final String script) {
        onDisplay(new Callable<Boolean>() {
            public Boolean call() {
                return browser.execute(script);
            }
        });
    }

    /** A privileged function body (with {@code return}), run in the control browser. */
    public static Object evaluateGlobalScript(final String body) {
        return onDisplay(new Callable<Object>() {
            public Object call() {
                return BrowserWindow.getInstance().controlBrowser.evaluate(body);
            }
        });
    }

    public static void disposeBrowser(final Browser browser) {
        onDisplay(new Callable<Void>() {
            public Void call() {
                // Safe to call with null or on an already disposed browser.
                if (browser != null && !browser.isDisposed()) {
                    browser.dispose();
                }
                return null;
            }
        });
    }

    /**
     * Whether the page shown holds a {@code <noscript>} meta refresh to location, i.e. the
     * navigation to location is that refresh (taken only while JavaScript is off).
     */
    @SneakyThrows
    public static boolean hasNoscriptRefresh(Browser browser, String location) {
        // Only refreshes inside noscript count. getText() is the raw source, which is why "&amp;"
        // is decoded below.
        final Matcher noscript = NOSCRIPT.matcher(browser.getText());
        while (noscript.find()) {
            final Matcher meta = META_REFRESH.matcher(noscript.group(1));
            while (meta.find()) {
                final Matcher url = REFRESH_URL.matcher(meta.group());
                if (url.find() && new URL(new URL(browser.getUrl()), url.group(1).trim().replace("&amp;", "&")).toString().equals(location)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The engine's id of the browser's outer window (Gecko's window utilities). */
    public static int getOuterWindowId(final Browser browser) {
        return ((Number) onDisplay(new Callable<Object>() {
            public Object call() {
                return browser.evaluate("return window.QueryInterface(Components.interfaces.nsIInterfaceRequestor)"
                        + ".getInterface(Components.interfaces.nsIDOMWindowUtils).outerWindowID;");
            }
        })).intValue();
    }

    /**
     * Sets up the preview window for its next load: page scripts run only with lazy loading (with
     * scripts off, the caller surfaces lazy images itself and blocks noscript refreshes).
     */
    public static void prepareWindow(final Browser browser, int id, final boolean lazyLoad) {
        onDisplay(new Callable<Void>() {
            public Void call() {
                // Page scripts are on exactly when lazyLoad is true.
                setPageScriptsEnabled(browser, lazyLoad);
                return null;
            }
        });
    }

    private static <X> X onDisplay(Callable<X> callable) {
        // Blocks until the UI thread has run the callable. Its exception comes back wrapped in
        // Guava's UncheckedExecutionException.
        return Futures.getUnchecked(BrowserWindow.callOnDisplay(callable));
    }
}
