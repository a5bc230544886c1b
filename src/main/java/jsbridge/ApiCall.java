package jsbridge;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.browser.BrowserWindow;

/**
 * One call of a page into a registered API: {@code jsArgs} is the whole argument list of the
 * bridge function, {@code [api, method, callbackId, arg1, ...]}, each argument the JSON text of
 * the page's value (the proxies BrowserInjector installs encode them so).
 */
public class ApiCall {

    private final BrowserInjector registry;
    private final String apiName;
    private final Object[] jsArgs;
    private final String method;

    public ApiCall(BrowserInjector registry, String apiName, Object[] jsArgs, String method) {
        this.registry = registry;
        this.apiName = apiName;
        this.jsArgs = jsArgs;
        this.method = method;
    }

    /**
     * Finds the public method of that name taking as many parameters as the page passed, converts
     * each argument to its parameter type and invokes it. Every failure is an ApiException.
     */
    public Object call() throws ApiException {
        try {
            // An unregistered name fails here with a NullPointerException, which the last catch
            // turns into an ApiException.
            final Object api = registry.getApi(apiName).api.get();
            // The first three arguments are api, method and callback id. With fewer, arity is
            // negative, no method matches and the call fails as unknown.
            final int arity = jsArgs.length - 3;
            Method target = null;
            // Overloads are told apart only by parameter count. The first match in getMethods()
            // order is taken.
            for (Method m : api.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == arity) {
                    target = m;
                    break;
                }
            }
            if (target == null) {
                throw new ApiException("No method " + method + " with " + arity + " arguments in api " + apiName);
            }
            final ObjectMapper mapper = BrowserWindow.getSerializer().mapper;
            final Object[] params = new Object[arity];
            for (int i = 0; i < arity; i++) {
                // An argument that is not a String fails the cast and also ends as an
                // ApiException.
                params[i] = mapper.readValue((String) jsArgs[i + 3],
                        mapper.getTypeFactory().constructType(target.getGenericParameterTypes()[i]));
            }
            return target.invoke(api, params);
        } catch (ApiException e) {
            // Rethrown as is, so the Throwable branch does not wrap it a second time.
            throw e;
        } catch (InvocationTargetException e) {
            // Unwrapped so the page receives the API method's own message.
            throw new ApiException(e.getCause());
        } catch (Throwable t) {
            throw new ApiException(t);
        }
    }
}
