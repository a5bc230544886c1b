package com.syvifen.builder.api.builder.data;

/**
 * Outcome of replaying a stored query against its stored pages.
 */
public enum RegressionStatus {
    OK,
    /**
     * There are only two values, so a switch over them needs no other case.
     */
    REGRESSION
}
