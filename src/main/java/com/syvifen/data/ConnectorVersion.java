/*
 * Holds one published connector version as Lombok data classes: its ids, test queries, input and
 * output schema, and runtime web query configuration. @Data supplies getters, setters, equals,
 * hashCode and toString, so these types carry state only. DataView tiles reuse Schema, keyed by
 * UUID.
 */
package com.syvifen.data;

import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.WebQueryConfiguration;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

@Data
public class ConnectorVersion {
    private UUID guid;
    private UUID publishRequestGuid;
    private ConnectorVersionTests tests;
    private Schema schema;
    private ConnectorVersionRuntimeConfiguration runtimeConfiguration;

    @Data
    public static class Schema {
        private UUID guid;
        // Empty lists are left out of the JSON: a serialized crawl DataView must hold exactly one
        // "[]", its empty pages (CrawlerApi splits on it).
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private List<IO> inputProperties;
        /**
         * NON_EMPTY also drops the field when it is null, not only when the list is empty.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private List<IO> outputProperties;
    }

    /**
     * The all-args constructor takes name, type, defaultValue and domain in field order; the
     * no-args one leaves type null.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class IO {
        private String name;
        private DataType.Type type;
        private Object defaultValue;
        private String domain;

        /**
         * Builds a plain string property: type becomes STRING, while defaultValue and domain stay
         * null.
         */
        public IO(String name) {
            this.setType(DataType.Type.STRING);
            this.setName(name);
        }

        public static IO string(String name) {
            return new IO(name);
        }
    }

    @Data
    public static class ConnectorVersionTests {
        private UUID guid;
        private List<TestQuery> testQueries;
    }

    @Data
    public static class ConnectorVersionRuntimeConfiguration {
        /**
         * Evaluates to 1,048,576.
         */
        public static final int MAX_SIZE = 1 * 1024 * 1024;
        private UUID guid;
        private WebQueryConfiguration configuration;
    }
}
