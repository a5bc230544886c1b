/*
 * Describes one recorded browser step: its action type, an untyped value, input details, and the
 * target element found by id, name, form or XPaths.
 */
package com.syvifen.scraper.data;

import java.util.List;

import lombok.Data;

@Data
public class BrowserAction {

    public enum Type {
        CLICK, SET_CHECKBOX, SET_TEXTAREA, SET_INPUT_FIELD, SET_RADIO_BUTTON, SET_SELECT_FIELD, PAGE_CHANGE,
        ENTER_FRAME, PAGE_LOAD, FORM_SUBMIT, SCRIPT, SET_PASSWORD, SET_JAVASCRIPT_ENABLED
    }

    @Data
    public static class Element {

        private String id;

        private String name;

        private String formName;

        private String formId;

        private List<String> xpaths;

    }

    private Type type;

    private Object value;

    /**
     * Being transient, the element is skipped by Java serialization and by Lombok's generated
     * equals and hashCode.
     */
    private transient Element element;

    private String input;

    private DataType.Type inputType;

    private String format;

    private String domain;

}
