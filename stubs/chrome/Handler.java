/*
 * Stand-in for the XULRunner (Gecko) engine's "chrome:" URL scheme.
 *
 * The program checks its browser engine at start-up by loading chrome://global/content/console.xul
 * in a hidden browser and waiting for that exact location (StartupTask, NavigationListener). This
 * machine's SWT uses WebKitGTK, which has no chrome: pages, and SWT rewrites any URL that Java
 * cannot parse (to http://chrome//global/...), so the check fails. This handler only lets Java
 * know the scheme: SWT then passes the URL through unchanged and reports it in the location event.
 * Nothing is served: opening a connection fails.
 *
 * Used through the JVM's handler lookup: the compiled class stubs.chrome.Handler on the class path
 * (or boot class path) and -Djava.protocol.handler.pkgs=stubs (README).
 */
package stubs.chrome;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Always fails, unlike Gecko, which serves chrome: pages itself.
        throw new IOException("chrome: URLs are the browser engine's own: " + url);
    }
}
