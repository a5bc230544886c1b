package constants;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Attributes in which pages keep the real address of a lazily loaded image (the page script records
 * them in selections; LazyImages copies them into an img src).
 */
public class LazyImageAttributes {
    /**
     * Immutable list, so adding to it at run time throws; the order is as written here.
     */
    public static final List<String> ATTRIBUTE_NAMES = ImmutableList.of(
            "data-src", "data-original", "data-lazy-src", "data-lazy", "data-echo", "data-url");
}
