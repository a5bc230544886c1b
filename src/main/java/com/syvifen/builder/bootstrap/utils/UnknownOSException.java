package com.syvifen.builder.bootstrap.utils;

/**
 * The running operating system is none of {@link com.syvifen.builder.bootstrap.Constants.OS}.
 */
public class UnknownOSException extends RuntimeException {

    /**
     * The message carries the os.name value, or nothing after the colon when the property is
     * unset.
     */
    public UnknownOSException(String osName) {
        super("Unknown operating system: " + osName);
    }
}
