/*
 * Declares one operation that turns a table's XPaths and DOM into a container configuration, with
 * its inputs bundled in a value object whose fields are final.
 */
package com.syvifen.builder.autoextract.data;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import lombok.Value;
import lombok.experimental.NonFinal;

public interface AutoExtractor {
    AutoDataContainerConfiguration extractTable(ExtractTableParameter params);

    @Value
    @NonFinal
    class ExtractTableParameter {
        private TableDOM tableToExtract;
        private WebQueryUncompiledConfiguration.DateLocaleFormat dateLocaleFormat;

        /**
         * Number of data rows between header and data fields.
         */
        private int skippedDataRows;
    }
}
