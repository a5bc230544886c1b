package com.syvifen.data;

import lombok.Data;

/**
 * Measurements of one connector test.
 */
@Data
public class ConnectorTestResult {
    /**
     * Boxed, so it can stay null; the two times default to zero.
     */
    private Integer actualPages;
    private long responseMilliseconds;
    private long cpuMilliseconds;
}
