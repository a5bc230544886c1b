/*
 * Pairs the XPaths of a table element with a string of its DOM.
 */
package com.syvifen.builder.autoextract.data;

import java.util.List;

import lombok.Data;

@Data
public class TableDOM {
    /**
     * XPaths to table element.
     */
    private List<String> tableXPaths;

    private String tableDom;
}
