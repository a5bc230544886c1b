/*
 * Immutable page result holding sets of messages and field names, so duplicates are dropped.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.data.Page;

import java.util.Set;

import lombok.Data;

@Data
public class PageRegression {

    private final Page page;

    private final Set<String> messages;

    private final Set<String> fields;

}
