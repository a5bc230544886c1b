/*
 * Decompresses the owner's gzip data file into a file at the given path, and serves as a Guava
 * Function from a path to a result. A non-null path yields true once the copy finishes. A null
 * path, or any failure, yields null and never false.
 */
package com.syvifen.builder.api.crawler;

import com.google.common.base.Function;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

final class GzipFileWriter implements Function<String, Boolean>
{


    public Boolean apply(String path)
    {
        return copyGzipTo(path);
    }

    private Boolean copyGzipTo(String path)
    {
        if(path == null)
            return null;
        try
        {
            Files.copy(new InputSupplier<InputStream>() {
                @SneakyThrows
                public final InputStream getInput()
                {
                    // Files.copy opens this stream only when it starts copying. @SneakyThrows lets
                    // a FileNotFoundException escape getInput, so the outer catch logs it.
                    return new GZIPInputStream(new BufferedInputStream(new FileInputStream(owner.dataFile)));
                }
            }
            , new File(path));
            return Boolean.valueOf(true);
        }
        catch(Exception e) {
            CrawlerApi.logger.error("Error", e);
        }
        return null;
    }




    private CrawlerApi owner;

    GzipFileWriter(CrawlerApi owner)
    {
        this.owner = owner;
    }
}
