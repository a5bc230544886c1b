package com.syvifen.scraper.data;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
public class Scraper {
    private List<String> totalResultsXPaths;
    private String totalResultsRegExp;

    // Mechanisms for checking for no results
    private List<String> noResultsXPaths;
    private String noResultsRegExp;

    // Array of xpaths to search for a result
    private List<String> resultXPaths;
    private String resultRegexp;

    // Array of xpaths to search for errors
    private List<String> errorXPaths;
    private String errorRegexp;

    // Generic pipeline
    private List<PipelineStageConfig> resultPipeline;

    // Offset control
    private int ignoreFirst;

    // Single result transformer stages
    private List<PipelineStageConfig> singleResultPipeline;

    @Deprecated
    private QueryType type;

    // http version to use
    @Deprecated
    private Integer httpVersion;

    /**
     * Also present on WebQueryConfiguration as a plain boolean, which defaults to false instead of
     * null.
     */
    @Deprecated
    private Boolean http404TheSameAsNoResults;

    private Map<String, String> namespaces;

    public static enum QueryType {
        HTML,
        JSON,
        XML
    }

    public static enum StageType {
        SIMPLE,
        DYNAMIC
    }

    @Data
    @Accessors(chain = true)
    public static class PipelineStageConfig {
        /**
         * Stages default to SIMPLE; chained setters return this, so a config can be built in one
         * expression.
         */
        private StageType type = StageType.SIMPLE;
        private Map<String, Object> configuration;
    }
}
