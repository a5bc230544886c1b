/*
 * Static helpers that compare and trim slash-separated path strings.
 */
package app.util;

import xpath.XPathEvaluator;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common methods for parsing and comparing path expressions.
 */
public class PathUtils {
  private final static Logger log = LoggerFactory.getLogger(PathUtils.class);

  private static final XPathEvaluator m = new XPathEvaluator();

  private static final Set<String> unsetTags = new HashSet<String>(Arrays.asList(
      "input", "textarea", "input"
  ));

  private static final Set<String> rejectPaths = new HashSet<String>(Arrays.asList(
      "html", "body"
  ));

  private Map<String, Integer> descendantCountForXPath = new HashMap<String, Integer>();

  /**
   * Returns the longest common leading path of two paths.
   */
  public static String commonPath(String first, String second) {
    // Swaps the arguments so that first is the shorter one. A slash is appended to both so that a
    // final component is compared whole. At the first differing character, the result is cut back
    // to the last slash before it. For example, "/a/bd" and "/a/b/c" first differ at index 4,
    // which leaves "/a". A full match keeps the trailing slash, so "/a/b" and "/a/b/c" give
    // "/a/b/".
    if (second.length() < first.length()) {
      String tmp = first;
      first = second;
      second = tmp;
    }
    String shorter = first + "/";
    String longer = second + "/";
    for (int i = 0; i < shorter.length(); i++) {
      if (shorter.charAt(i) != longer.charAt(i)) {
        int lastSlash = shorter.lastIndexOf("/", i - 1);
        if (lastSlash < 0)
          return "";
        return shorter.substring(0, lastSlash);
      }
    }
    return shorter;
  }

  /**
   * Returns the path with the numeric index of its last indexed component removed,
   * or null if no component has a numeric index.
   */
  public static String dropLastIndex(String path) {
    // Scans the components from last to first, so the first candidate has the last numeric index
    // removed. Each component is restored after joining, so every candidate drops exactly one
    // index. For example, "/div[2]/p[3]/span" gives "/div[2]/p/span", and a non-numeric predicate
    // such as [@id] is left in place.
    List<String> candidates = new ArrayList<String>();
    String[] comps = path.split("/");
    for (int i = comps.length - 1; i >= 0; i--) {
      String comp = comps[i];
      int open;
      if (comp.length() != 0 && (open = comp.indexOf("[")) >= 0) {
        int close = comp.indexOf("]", open + 1);
        if (comp.substring(open + 1, close).matches("[0-9]+")) {
          comps[i] = comp.substring(0, open) + comp.substring(close + 1);
          candidates.add(Joiner.on("/").join(comps));
          comps[i] = comp;
        }
      }
    }
    return candidates.size() == 0 ? null : candidates.get(0);
  }
}
