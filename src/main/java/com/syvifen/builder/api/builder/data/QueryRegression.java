/*
 * Pairs a regression status with a list of per-page regressions.
 */
package com.syvifen.builder.api.builder.data;

import java.util.List;

import lombok.Data;

@Data
public class QueryRegression {

    private final RegressionStatus status;

    private final List<PageRegression> pageRegressions;

}
