package com.syvifen.builder.data;

import com.syvifen.scraper.data.DataType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Lombok generates accessors, equals and hashCode over every field, including the lists.
 */
@Data
public class Selection {

    // html the user selected
    private String selectedHTML;

    private String resultHTML;

    private List<String> xpaths;

    private List<String> outerXPaths;

    // html before the selection
    private String before = "";

    // html after the selection
    private String after = "";

    private List<String> ancestors;

    // class of this element
    private String cssClass;

    // image URL if this is an image
    private String imageUrl;

    // xpaths to "lazy loading" images in this selection
    private List<String> lazyImageXPaths;

    // appends a single xpath to the list
    @Deprecated
    public void setXpath(String xpath) {
        if (xpath == null)
            return;

        // The list is created lazily, so it stays null until the first non-null xpath arrives;
        // readers must handle null.
        if (xpaths == null)
            xpaths = new ArrayList<>();

        xpaths.add(xpath);
    }

    // puts a single xpath at the front of the list
    @Deprecated
    public void setShortXPath(String xpath) {
        // A null argument is ignored and leaves the list unchanged, so callers can pass an
        // optional xpath without checking.
        if (xpath == null)
            return;

        if (xpaths == null)
            xpaths = new ArrayList<>();

        // Inserting at index 0 makes this xpath the first entry, ahead of any added through
        // setXpath, whatever the call order.
        xpaths.add(0, xpath);
    }

    private DataType.Type guessedType;
}
