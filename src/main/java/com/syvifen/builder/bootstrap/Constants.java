package com.syvifen.builder.bootstrap;

/**
 * Constants shared by the start-up code.
 */
public final class Constants {

    /** The operating systems the program tells apart. */
    public enum OS {
        WINDOWS, OSX, LINUX
    }

    /**
     * Never instantiated; the class only holds nested types.
     */
    private Constants() {
    }
}
