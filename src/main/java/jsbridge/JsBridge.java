/*
 * Creates the browser function through which page scripts call Java APIs. Each call passes an API
 * name, a method name and a callback id. The function checks that the API exists, that the page
 * URL begins with its origin and that the method is allowed. It then either runs the call
 * synchronously or submits an ApiCallTask to the BrowserWindow scheduler, and that task's
 * CallbackTask reports back to the page.
 */
package jsbridge;

import java.util.Set;

import app.browser.BrowserWindow;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JsBridge implements BridgeHandler {

    static final Logger LOG = LoggerFactory.getLogger(JsBridge.class);
    final BrowserInjector registry;
    final boolean obfuscateCallbacks;

    JsBridge(final BrowserInjector registry, final boolean obfuscateCallbacks) {
        this.registry = registry;
        this.obfuscateCallbacks = obfuscateCallbacks;
    }

    @Override
    public final BrowserFunction createFunction(final Browser browser) {
        // The function's JavaScript name is the string returned by passing "__callJavaApi" through
        // the registry.
        return new BrowserFunction(browser, registry.obfuscateApiNames("__callJavaApi")) {
            public final Object function(final Object[] args) {
                final String apiName = (String) args[0];
                final String methodName = (String) args[1];
                final ApiDescriptor apiDescriptor;
                if ((apiDescriptor = registry.getApi(apiName)) == null) {
                    throw new IllegalArgumentException("No such api " + apiName);
                }
                // The URL is read on every call, so navigating the browser changes which
                // descriptors accept it.
                final String url = browser.getUrl();
                if (apiDescriptor.origin != null && !url.startsWith(apiDescriptor.origin)) {
                    throw new IllegalArgumentException("Bad origin " + url);
                }
                final Set<String> methods;
                if ((methods = apiDescriptor.methods) != null && !methods.contains(methodName)) {
                    LOG.warn("Not allowed to call {}", methodName);
                    return null;
                }
                // An empty-string id becomes null, so the call still runs but no callback is
                // scheduled.
                final Object callbackId = "".equals(args[2]) ? null : args[2];
                // The whole args array is passed on, including the name, method and id slots.
                final ApiCall invocation = new ApiCall(registry, apiName, args, methodName);
                // A callback id of false requests a synchronous call whose result is returned directly
                if (Boolean.FALSE.equals(callbackId)) {
                    try {
                        return BrowserWindow.getSerializer().serialize(invocation.call());
                    }
                    catch (ApiException e) {
                        LOG.error("Error", e);
                        return null;
                    }
                }
                // On the asynchronous path null is returned at once, and the result reaches the
                // page later through the callback.
                BrowserWindow.getScheduler().submit(new ApiCallTask(JsBridge.this, invocation, callbackId, browser));
                return null;
            }
        };
    }
}
