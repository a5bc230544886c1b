package com.syvifen.builder.data;

/**
 * What a builder configuration builds.
 */
public enum Mode {
    /**
     * name() and valueOf() use these names, so renaming a constant changes them.
     */
    SIMPLE,
    MULTI_SIMPLE,
    EXTRACTOR,
    CONNECTOR,
    CRAWLER
}
