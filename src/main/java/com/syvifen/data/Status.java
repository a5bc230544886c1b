package com.syvifen.data;

/**
 * Outcome of a connector check.
 */
public enum Status {
}
