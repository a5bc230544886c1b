/*
 * Stand-in for the privileged part of the XULRunner (Gecko) engine that the program's scripts use:
 * window.Components, which WebKitGTK (this machine's engine) does not have.
 *
 * An OSGi bundle (config.ini starts it beside the program; the program's code is unchanged). It
 * waits for the program's SWT Display, then gives every Browser, those made later included (SWT's
 * Skin event is sent for every new widget), a BrowserFunction and a script that defines
 * window.Components at the start of each document, ahead of the program's own scripts. Only the
 * members the program's scripts call are there:
 * - interfaces.* (any name), results.NS_OK; window.QueryInterface(..).getInterface(..).outerWindowID,
 *   a number of its own for each browser;
 * - the cookie manager: getCookiesFromHost(host) lists the engine's cookies that it sends to
 *   https://host/ (so cookies with a narrower Path are left out), add(...) puts one into the engine;
 * - the io service's newURI(spec).host;
 * - io.write's calls: local file, FileUtils.openSafeFileOutputStream, the unicode converter and
 *   NetUtil.asyncCopy, which writes the text in the converter's charset and calls back with
 *   NS_OK (0) or NS_ERROR_FAILURE;
 * - the observer service: addObserver/removeObserver keep the page's registrations, but WebKit's
 *   network layer tells a stand-in of no requests, so no observer is ever called;
 * - the history service: the top-level http(s) pages the program's browsers loaded (one entry per
 *   address, newest first), filtered by the words of searchTerms on address and title; no bookmarks.
 * As in Gecko, where only privileged code had Components, cookies, files and history are open only
 * to engine pages (the hidden control browser) and pages of the program's own web application
 * (the host of browser.workflow.url).
 */
package stubs.gecko;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.internal.Callback;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Components implements BundleActivator {

    static final String FUNCTION = "__geckoStandIn";
    static final double NS_OK = 0, NS_ERROR_FAILURE = 0x80004005L;

    /**
     * Each cookie from getCookiesFromHost has only a name, a value and the host asked for, not
     * Gecko's path, expiry or flags. The history root here can be read without first setting
     * containerOpen to true, which Gecko requires.
     */
    static final String SCRIPT = """
            (function () {
                if (window.Components) return;
                function java() { return window.__geckoStandIn.apply(window, arguments); }
                function service(make) { return {getService: make, createInstance: make}; }
                var observers = [];
                window.QueryInterface = function () {
                    return {getInterface: function () { return {outerWindowID: WINDOW_ID}; }};
                };
                window.Components = {
                    interfaces: new Proxy({}, {get: function (target, name) { return name; }}),
                    results: {NS_OK: 0},
                    utils: {'import': function (url) {
                        if (url.indexOf('/NetUtil.jsm') >= 0) window.NetUtil = {asyncCopy: function (input, output, callback) {
                            var status = java('write', output.path, input.text, input.charset);
                            setTimeout(function () { if (callback) callback(status); }, 0);
                        }};
                        if (url.indexOf('/FileUtils.jsm') >= 0) window.FileUtils = {openSafeFileOutputStream: function (file) {
                            return {path: file.path};
                        }};
                    }},
                    classes: {
                        '@mozilla.org/cookiemanager;1': service(function () { return {
                            getCookiesFromHost: function (host) {
                                var list = java('cookies', host) || [], i = 0;
                                return {hasMoreElements: function () { return i < list.length; }, getNext: function () {
                                    var cookie = {host: host, name: list[i][0], value: list[i++][1]};
                                    return {QueryInterface: function () { return cookie; }};
                                }};
                            },
                            add: function (domain, path, name, value, isSecure, isHttpOnly, isSession, expiry) {
                                java('add', domain, path, name, value, isSecure, isHttpOnly, isSession, expiry);
                            }
                        }; }),
                        '@mozilla.org/network/io-service;1': service(function () { return {
                            newURI: function (spec) { return {spec: spec, host: new URL(spec).hostname}; }
                        }; }),
                        '@mozilla.org/file/local;1': service(function () { return {
                            initWithPath: function (path) { this.path = path; }
                        }; }),
                        '@mozilla.org/intl/scriptableunicodeconverter': service(function () { return {
                            charset: 'UTF-8',
                            convertToInputStream: function (text) { return {text: String(text), charset: this.charset}; }
                        }; }),
                        '@mozilla.org/observer-service;1': service(function () { return {
                            addObserver: function (observer, topic) { observers.push([observer, topic]); },
                            removeObserver: function (observer, topic) {
                                observers = observers.filter(function (o) { return o[0] !== observer || o[1] !== topic; });
                            }
                        }; }),
                        '@mozilla.org/browser/nav-history-service;1': service(function () { return {
                            getNewQueryOptions: function () {
                                return {SORT_BY_DATE_DESCENDING: 4, QUERY_TYPE_HISTORY: 0, QUERY_TYPE_BOOKMARKS: 1, queryType: 0, maxResults: 0};
                            },
                            getNewQuery: function () { return {searchTerms: ''}; },
                            executeQuery: function (query, options) {
                                var items = options.queryType === options.QUERY_TYPE_BOOKMARKS ? []
                                    : java('history', query.searchTerms, options.maxResults) || [];
                                return {root: {containerOpen: false, childCount: items.length, getChild: function (i) {
                                    return {uri: items[i][0], title: items[i][1], time: items[i][2]};
                                }}};
                            }
                        }; })
                    }
                };
            })();
            """;

    /** Address -> {address, title, time in microseconds}, oldest first. */
    static final Map<String, Object[]> history = new LinkedHashMap<>();
    static String workflowHost;
    static int windows;
    static Callback cookiesReady;
    static Object[] cookies;

    @Override
    public void start(BundleContext context) {
        final String workflowUrl = context.getProperty("browser.workflow.url");
        workflowHost = workflowUrl == null ? null : URI.create(workflowUrl).getHost();
        final Thread wait = new Thread(() -> {
            while (true) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    final Display display = Display.findDisplay(thread);
                    if (display != null) {
                        display.asyncExec(() -> install(display));
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "gecko-stand-in");
        wait.setDaemon(true);
        wait.start();
    }

    @Override
    public void stop(BundleContext context) {
    }

    static void install(Display display) {
        display.addListener(SWT.Skin, event -> {
            if (event.widget instanceof Browser browser) {
                hook(browser);
            }
        });
        for (Control shell : display.getShells()) {
            hookAll(shell);
        }
    }

    static void hookAll(Control control) {
        if (control instanceof Browser browser) {
            hook(browser);
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                hookAll(child);
            }
        }
    }

    /**
     * From the browser's first page on. The function is made once a page has started, since
     * making one drops the browser's other user scripts until the program puts them back, as it
     * does whenever a page is about to load.
     */
    static void hook(Browser browser) {
        if (browser.getData(FUNCTION) != null) {
            return;
        }
        browser.setData(FUNCTION, Boolean.TRUE);
        final String script = SCRIPT.replace("WINDOW_ID", Integer.toString(++windows));
        browser.addLocationListener(new LocationAdapter() {
            BrowserFunction function;

            @Override
            public void changed(LocationEvent event) {
                if (!event.top) {
                    return;
                }
                if (function == null) {
                    function = new BrowserFunction(browser, FUNCTION) {
                        @Override
                        public Object function(Object[] arguments) {
                            return call(browser, arguments);
                        }
                    };
                    try {
                        // SWT puts its functions' scripts at the start of every page from then on.
                        final Field functionString = BrowserFunction.class.getDeclaredField("functionString");
                        functionString.setAccessible(true);
                        functionString.set(function, functionString.get(function) + script);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("SWT without BrowserFunction scripts", e);
                    }
                }
                browser.execute(script);
                if (event.location.startsWith("http")) {
                    history.remove(event.location);
                    history.put(event.location, new Object[] {event.location, "", System.currentTimeMillis() * 1000.0});
                }
            }
        });
        browser.addTitleListener(event -> {
            final Object[] visit = history.get(browser.getUrl());
            if (visit != null) {
                visit[1] = event.title;
            }
        });
    }

    static Object call(Browser browser, Object[] arguments) {
        if (!privileged(browser.getUrl())) {
            return "write".equals(arguments[0]) ? NS_ERROR_FAILURE : null;
        }
        switch ((String) arguments[0]) {
            case "cookies":
                return cookiesOf((String) arguments[1]);
            case "add":
                return addCookie(browser, arguments);
            case "write":
                try {
                    // The file is written in place as soon as the call comes. Gecko's safe output
                    // stream instead writes a temporary file and replaces the target only on
                    // close. NetUtil.asyncCopy here has finished writing before it returns.
                    Files.write(Path.of((String) arguments[1]), ((String) arguments[2]).getBytes(Charset.forName((String) arguments[3])));
                    return NS_OK;
                } catch (Exception e) {
                    return NS_ERROR_FAILURE;
                }
            case "history":
                final String[] words = ((String) arguments[1]).toLowerCase(Locale.ROOT).split("\\s+");
                final List<Object> found = new ArrayList<>();
                for (Object[] visit : history.values()) {
                    final String text = (visit[0] + " " + visit[1]).toLowerCase(Locale.ROOT);
                    if (Arrays.stream(words).allMatch(text::contains)) {
                        // The result is always newest first, whatever sorting the query options
                        // ask for, unlike Gecko, which sorts by options.sortingMode.
                        found.add(0, visit);
                    }
                }
                final int max = ((Number) arguments[2]).intValue();
                return found.subList(0, max > 0 ? Math.min(max, found.size()) : found.size()).toArray();
            default:
                return null;
        }
    }

    /** Engine pages and the program's own web application. */
    static boolean privileged(String url) {
        return !url.startsWith("http") || URI.create(url).getHost().equals(workflowHost);
    }

    /** nsICookieManager2.add(domain, path, name, value, isSecure, isHttpOnly, isSession, expiry in seconds). */
    static Object addCookie(Browser browser, Object[] a) {
        final String domain = (String) a[1];
        final StringBuilder cookie = new StringBuilder(a[3] + "=" + a[4] + "; Path=" + a[2]);
        if (domain.startsWith(".")) {
            cookie.append("; Domain=").append(domain);
        }
        if (Boolean.TRUE.equals(a[5])) {
            cookie.append("; Secure");
        }
        if (Boolean.TRUE.equals(a[6])) {
            cookie.append("; HttpOnly");
        }
        if (!Boolean.TRUE.equals(a[7])) {
            final SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            cookie.append("; Expires=").append(http.format(new Date(((Number) a[8]).longValue() * 1000)));
        }
        final String url = (Boolean.TRUE.equals(a[5]) ? "https://" : "http://") + domain.replaceFirst("^\\.", "") + a[2];
        try {
            // SWT waits for the engine on the browser made last, which may be gone (a closed preview).
            final Method cookieBrowser = Class.forName("org.eclipse.swt.browser.WebKit$Webkit2AsyncToSync", true,
                    Browser.class.getClassLoader()).getDeclaredMethod("setCookieBrowser", Browser.class);
            cookieBrowser.setAccessible(true);
            cookieBrowser.invoke(null, browser);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SWT without WebKitGTK cookies", e);
        }
        return Browser.setCookie(cookie.toString(), url);
    }

    /** [[name, value], ...] of the engine's cookies for https://host/, read as SWT's getCookie does. */
    static Object cookiesOf(String host) {
        if (cookiesReady == null) {
            cookiesReady = new Callback(Components.class, "cookiesReady", void.class, new Type[] {long.class, long.class, long.class});
        }
        cookies = null;
        final long manager = webKit("webkit_web_context_get_cookie_manager", webKit("webkit_web_context_get_default"));
        webKit("webkit_cookie_manager_get_cookies", manager, Converter.wcsToMbcs("https://" + host + "/", true), 0L, cookiesReady.getAddress(), 0L);
        final Display display = Display.getCurrent();
        while (cookies == null) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return cookies;
    }

    static void cookiesReady(long manager, long result, long data) {
        final long list = webKit("webkit_cookie_manager_get_cookies_finish", manager, result, new long[1]);
        final List<Object> found = new ArrayList<>();
        for (long item = list; item != 0; item = OS.g_slist_next(item)) {
            final long cookie = OS.g_slist_data(item);
            found.add(new Object[] {Converter.cCharPtrToJavaString(webKit("soup_cookie_get_name", cookie), false),
                    Converter.cCharPtrToJavaString(webKit("soup_cookie_get_value", cookie), false)});
        }
        OS.g_slist_free(list);
        cookies = found.toArray();
        Display.getCurrent().wake();
    }

    /** A WebKitGTK function of SWT's (its package is SWT's own, so it is reached by name). */
    static long webKit(String name, Object... arguments) {
        try {
            for (Method method : Browser.class.getClassLoader().loadClass("org.eclipse.swt.internal.webkit.WebKitGTK").getMethods()) {
                if (method.getName().equals(name)) {
                    final Object result = method.invoke(null, arguments);
                    return result == null ? 0 : (Long) result;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalStateException(name);
    }
}
