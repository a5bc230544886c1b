package com.syvifen.builder.api.builder;

import com.syvifen.builder.api.builder.data.Results;

import java.beans.ConstructorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the builder's current results and builds placeholder HTML for the results table.
 */
public class ResultsTableHelper {
    static final Logger LOG = LoggerFactory.getLogger(ResultsTableHelper.class);

    final BuilderApi builderApi;

    Results results;

    /**
     * Build table rows
     */
    static String buildTableRows(int numCols) {
        StringBuilder b = new StringBuilder();
        // The bound is fixed, so exactly one row is built, numbered 1, with numCols empty cells
        // after the index cell.
        for (int i = 0; i <= 0; i++) {
            String rows = "<tr>";
            rows += "<td class='index'>" + (i + 1) + "</td>";
            for (int j = 0; j < numCols; j++) {
                rows += "<td></td>";
            }
            b.append(rows + "</tr>");
        }
        return b.toString();
    }

    public void reset() {
        results = null;
    }

    @ConstructorProperties({"builderApi"})
    public ResultsTableHelper(BuilderApi builderApi) {
        this.builderApi = builderApi;
    }
}
