package com.syvifen.builder.bootstrap.utils;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The program's own writable folder in the user's home (engine profile, crawl databases),
     * created when missing.
     */
    public static File getUserStorageDirectory() {
        final File dir = new File(System.getProperty("user.home"), ".acmestudio");
        // Does nothing when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the number of bytes copied; neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return ByteStreams.copy(in, out);
    }
}
