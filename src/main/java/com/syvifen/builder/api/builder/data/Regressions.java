/*
 * Groups query regressions into multi, zero and error lists under one overall status.
 */
package com.syvifen.builder.api.builder.data;

import java.util.List;

import lombok.Data;

@Data
public class Regressions {

    /**
     * Stays OK until a setter changes it.
     */
    private RegressionStatus status = RegressionStatus.OK;

    private List<QueryRegression> multi;

    private List<QueryRegression> zero;

    private List<QueryRegression> error;

}
