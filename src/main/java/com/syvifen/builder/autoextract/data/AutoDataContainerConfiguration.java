/*
 * Holds the XPaths and result-field definitions that locate a table's containers, header, rows and
 * columns, plus a lookup of one result field by property name.
 */
package com.syvifen.builder.autoextract.data;

import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Data;

@Data
public class AutoDataContainerConfiguration {
    private List<String> containerXPaths;
    private String headerRowXPath;
    private String dataRowXPath;
    private String dataColumnXPath;
    private List<AutoResultField> resultFields;
    @Deprecated
    private Map<Integer, String> dynamicXPaths;
    private Map<Integer, DynamicScraperPipelineStageConfig.DynamicXPath> checkedDynamicXPaths;
    private Locale locale;

    /**
     * Returns the first field whose property equals the argument, or null when none match; a field
     * with a null property throws.
     */
    public AutoResultField resultFieldByProperty(String property) {
        for (int i = 0; i < resultFields.size(); i++) {
            if (resultFields.get(i).getProperty().equals(property)) {
                return resultFields.get(i);
            }
        }

        return null;
    }
}
