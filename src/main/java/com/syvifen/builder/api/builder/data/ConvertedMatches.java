/*
 * Pairs rows of converted match values with an HTML string.
 */
package com.syvifen.builder.api.builder.data;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class ConvertedMatches {

    /**
     * Starts empty rather than null.
     */
    private List<List<Object>> list = new LinkedList<>();

    private String html;

}
