/*
 * Writes the gunzipped contents of the owner's data file to the file named by the argument, and
 * returns true when done. Callers must test for null rather than false. A null path returns null
 * at once, and any error opening, reading or writing is logged and also returns null.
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

final class GzipStreamFileWriter
    implements Function<String, Boolean> {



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
                                   // Buffering sits under the GZIPInputStream so the decompressor
                                   // reads the file in blocks, and an unreadable file surfaces
                                   // here unchecked.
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

    GzipStreamFileWriter(CrawlerApi owner)
    {
        this.owner = owner;
    }
    }
