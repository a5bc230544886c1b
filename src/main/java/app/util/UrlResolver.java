package app.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Resolve a possibly relative path against a base URL.
 */
public final class UrlResolver {
  private static final Pattern rx = Pattern.compile("^\\s*javascript\\s*:");

  public static String resolve(String base, String path) throws MalformedURLException {
    URL baseUrl = new URL(base);
    // The fragment is no part of the page a relative reference is resolved against.
    if (base.indexOf('#') >= 0)
      base = base.substring(0, base.indexOf('#'));

    // Make sure the base URL has a path.
    int idx = base.indexOf("/", base.indexOf("://")+3);
    if (idx < 0)
      base += "/";

    String relative = path.trim();
    // A reference starting with "?" or ";" is resolved against the base page's last path segment,
    // not its directory.
    if (relative.length() > 0 && (relative.charAt(0) == '?' || relative.charAt(0) == ';')) {
      char start = relative.charAt(0);
      // Find where the query or parameters of the base URL start.
      int pi = base.indexOf(start);
      // With no ";" in the base, the parameters are placed before the query, or at the end when
      // there is no query either.
      if (pi < 0 && ';'==start) {
        pi = base.indexOf('?');
        if (pi < 0)
          pi = base.length();
      }
      if (-1 == pi)
        pi = base.length();
      // Prepend the last path segment before that position.
      int li = base.lastIndexOf('/', pi) + 1;
      if (li > 0 && li <= pi) {
        String page = base.substring(li, pi);
        relative = page + relative;
      }
    }


    URL abs = new URL(baseUrl, relative);
    return abs.toString();
  }

}
