/*
 * Runs one API invocation away from the calling thread and, when a callback id is present, wraps
 * its outcome in a future whose completion schedules a CallbackTask on the BrowserWindow
 * scheduler.
 */
package jsbridge;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import app.browser.BrowserWindow;

import org.eclipse.swt.browser.Browser;

final class ApiCallTask implements Runnable {

    final JsBridge owner;
    private final ApiCall invocation;
    private final Object callbackId;
    private final Browser browser;

    ApiCallTask(final JsBridge owner, final ApiCall invocation, final Object callbackId, final Browser browser) {
        this.owner = owner;
        this.invocation = invocation;
        this.callbackId = callbackId;
        this.browser = browser;
    }

    @Override
    public final void run() {
        Object result = null;
        ApiException apiException = null;
        try {
            // Only ApiException is caught here; any other exception leaves run() before the
            // callback check, so no callback fires.
            result = invocation.call();
        }
        catch (ApiException e) {
            apiException = e;
            JsBridge.LOG.error("Exception", e);
        }
        // With no callback id the outcome is dropped; a failure has already been logged above.
        if (callbackId == null) {
            return;
        }
        ListenableFuture future;
        // A thrown ApiException becomes a failed future, a plain value becomes an immediate one,
        // and a returned ListenableFuture is used as is, so CallbackTask can read every outcome
        // through future.get().
        if (apiException != null) {
            future = Futures.immediateFailedFuture(apiException);
        }
        else if (!(result instanceof ListenableFuture)) {
            future = Futures.immediateFuture(result);
        }
        else {
            future = (ListenableFuture) result;
        }
        future.addListener(new CallbackTask(this, future, callbackId, browser), BrowserWindow.getScheduler());
    }
}
