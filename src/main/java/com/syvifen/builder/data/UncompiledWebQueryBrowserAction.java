/*
 * Mutable record of one browser action, whose kind comes from BrowserAction.Type; Lombok's @Data
 * generates accessors, equals, hashCode and toString, and the nested UncompiledElement describes
 * the target element through several alternative fields.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.BrowserAction;
import lombok.Data;

import java.util.List;

@Data
public class UncompiledWebQueryBrowserAction {

    private BrowserAction.Type type;
    /**
     * Typed as Object, so readers must cast it to whatever the action needs.
     */
    private Object value;
    private String description;
    private UncompiledElement element;
    private String inputType;
    private String input;
    private String format;
    private String domain;

    @Data
    public static class UncompiledElement {
        private String htmlId;
        private String name;
        private String formName;
        private String formHtmlId;
        private String xpath;
        private String text;
        private String url;
        private String formLabel;
        private String html;
        private List<String> ancestors;
    }
}
