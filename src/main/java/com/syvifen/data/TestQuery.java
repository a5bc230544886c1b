/*
 * Holds a named query test case with its input map, expected counts, example pages and proxy
 * settings; Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.syvifen.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class TestQuery {

    private UUID guid;

    private String name;

    private Map<String, Object> input;

    private Integer expectedResults;

    private Integer expectedFields;

    private Long expectedTotalResults;

    private Integer expectedPages;

    private List<Page> pageExamples;

    private String proxyHost;

    /**
     * This is a primitive, so unset means 0, unlike the nullable Integer expectations.
     */
    private int proxyPort;

    private String proxyUsername;

    private String proxyPassword;

}
