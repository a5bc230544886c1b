/*
 * Describes one highlight as a kind from the nested enum plus a property name.
 */
package com.syvifen.builder.api.builder.data;

import lombok.Data;

@Data
public class HighlightsDefinition {

    public enum HighlightType {

        FIELDS,
        ERROR,
        RESULTS_COUNT,
        ZERO_RESULTS

    }

    private HighlightType type;

    private String property;

}
