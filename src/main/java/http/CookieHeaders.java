/*
 * Collects the cookie-setting headers of a response into a new insertion-ordered map with at most
 * two keys, Set-Cookie and Set-Cookie2. Header names match in any case, so differently cased
 * entries merge, and each value that is not blank is kept trimmed.
 */
package http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prepares response headers for CookieManager.put: the Set-Cookie values, trimmed, without blank
 * ones, under their usual name.
 */
public final class CookieHeaders {

    private CookieHeaders() {
    }

    public static Map<String, List<String>> parse(Map<String, List<String>> headers) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key == null || entry.getValue() == null) {
                continue;
            }
            // For example, keys "set-cookie" and "SET-COOKIE" both feed one Set-Cookie list, in
            // map order.
            String name = key.equalsIgnoreCase("Set-Cookie2") ? "Set-Cookie2"
                    : key.equalsIgnoreCase("Set-Cookie") ? "Set-Cookie" : null;
            if (name == null) {
                continue;
            }
            // The list is created before values are checked, so a name whose values are all blank
            // maps to an empty list.
            List<String> values = result.get(name);
            if (values == null) {
                values = new ArrayList<>();
                result.put(name, values);
            }
            for (String value : entry.getValue()) {
                if (value != null && !value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return result;
    }
}
