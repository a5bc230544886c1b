/*
 * Holds a page URL, its raw content and a parsed W3C DOM.
 */
package com.syvifen.builder.api.builder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.w3c.dom.Document;

import lombok.Data;

@Data
public class RawPage {

    private final String url;

    private final String content;

    /**
     * Left out when Jackson writes this object as JSON.
     */
    @JsonIgnore
    private final Document dom;

}
