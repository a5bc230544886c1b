/*
 * Delivers a finished API call's outcome back to page JavaScript. It reads the future, serializes
 * either the value or an error message, and evaluates a script that looks up the callback stored
 * under the id in window.callJavaApiCallbacks, clears that entry and calls it with (error,
 * result).
 */
package jsbridge;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import app.browser.BrowserWindow;

import org.eclipse.swt.browser.Browser;

final class CallbackTask implements Runnable {

    private ApiCallTask task;
    private final ListenableFuture future;
    private final Object callbackId;
    private final Browser browser;

    CallbackTask(ApiCallTask task, ListenableFuture future, Object callbackId, Browser browser) {
        this.task = task;
        this.future = future;
        this.callbackId = callbackId;
        this.browser = browser;
    }

    @Override
    public final void run() {
        String err = null;
        String res = null;
        try {
            res = BrowserWindow.getSerializer().serialize(future.get());
        }
        catch (ExecutionException e) {
            JsBridge.LOG.error("ERROR", e);
            err = BrowserWindow.getSerializer().serialize(describeError(e.getCause()));
        }
        catch (Throwable t) {
            err = BrowserWindow.getSerializer().serialize(describeError(t));
        }
        // The id is escaped because it is spliced into a double-quoted property key.
        final String callbackKey = escapeJsString(String.valueOf(callbackId));
        // Whichever of err or res stays null is concatenated as the text null, which the callback
        // receives as JavaScript null.
        final String callbackScript = "try {var f = window.callJavaApiCallbacks[\"" + callbackKey + "\"];window.callJavaApiCallbacks[\"" + callbackKey + "\"] = null;f(" + err + "," + res + ");} catch ( e ) { if(console) console.error(e); }";
        // When the owner's flag is set, the whole script is passed through the registry method
        // first and its returned string is evaluated instead.
        BrowserInjector.evaluateScriptAsync(browser, task.owner.obfuscateCallbacks ? task.owner.registry.obfuscateApiNames(callbackScript) : callbackScript);
    }

    private static String escapeJsString(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (final char c : s.toCharArray()) {
            if (c == '"' || c == '\'' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String describeError(final Throwable t) {
        // Falls back to the exception class when there is no message.
        return (t.getMessage() == null) ? ("Unexpected Error: " + t.getClass()) : t.getMessage();
    }
}
