/*
 * Holds a scraper stage config whose xpaths may contain {name} placeholders, plus an ordered map
 * of named DynamicXPath entries, each with a replacement and a replacement rule string. The
 * constructor turns on deferred compilation, and resolveDynamicXPaths builds the concrete xpath
 * list by applying every entry to every xpath. Equality also covers the inherited fields.
 */
package com.syvifen.scraper.stage.config.data;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class DynamicScraperPipelineStageConfig extends SimpleScraperPipelineStageConfig {

    @Deprecated
    private Map<String, String> dynamicXPaths;
    private ImmutableMap<String, DynamicXPath> checkedDynamicXPaths;

    public DynamicScraperPipelineStageConfig() {
        super();
        // Every instance starts deferred, while the parent leaves this Boolean null.
        setCompilationDeferred(true);
    }

    // Replaces each {name} placeholder in the xpaths with the replacement of the matching checked dynamic xpath
    public List<String> resolveDynamicXPaths() {
        List<String> resolvedXPaths = new ArrayList<>();
        // Both xpaths and checkedDynamicXPaths must be set first, or the loops throw
        // NullPointerException.
        for (String xpath : xpaths) {
            for (Entry<String, DynamicXPath> dynamicXPathEntry : checkedDynamicXPaths.entrySet()) {
                // Key and replacement are taken literally, so a '.', '$' or '\' in them stays as it is.
                String searchKey = "{"+dynamicXPathEntry.getKey()+"}";
                String replacement = dynamicXPathEntry.getValue().getReplacement();
                // For example, "//div[@id='{x}']" with x mapped to "main" becomes
                // "//div[@id='main']". Entries apply in the map's insertion order, so a
                // placeholder inside a replacement is filled only by a later entry.
                xpath = xpath.replace(searchKey, replacement);
            }
            resolvedXPaths.add(xpath);
        }
        return resolvedXPaths;
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof DynamicScraperPipelineStageConfig;
    }

    @Data
    @AllArgsConstructor
    public static class DynamicXPath {

        private String replacement;
        private String replacementRule;

        /**
         * Leaves both fields null, unlike the all-args constructor.
         */
        public DynamicXPath() {}

        public boolean canEqual(Object o) {
            return o instanceof DynamicXPath;
        }

    }
}
