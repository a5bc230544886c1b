package com.syvifen.builder.api.builder;

import app.browser.ViewType;

import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.PageExtraction;
import com.syvifen.builder.api.builder.data.Results;
import com.syvifen.data.Page;

import java.beans.ConstructorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webquery.ConfigurationCompiler.CompilationOutput;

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

    /**
     * Renders the extraction's rows (marked where they differ from the regression check page) and
     * sends schema, page, table and configuration to the extractor page as a "table" message,
     * unless they equal what was sent last. Nothing happens before the first extraction.
     */
    public void injectIntoTable(PageExtraction extraction, CompilationOutput output) {
        if (extraction == null || output == null) {
            return;
        }
        Page page = extraction.getPage();
        Page original = extraction.getRegressionCheckPage();
        String table = new ResultsTableRenderer().renderRows(original == null ? null : original.getResults(), page.getResults(),
                extraction.getSchema().getOutputProperties(), output.uncompiledConfiguration.getMappingMode());
        Results next = new Results(extraction.getSchema(), page, table, output.uncompiledConfiguration);
        if (next.equals(results)) {
            return;
        }
        results = next;
        builderApi.message(ViewType.EXTRACTOR, new Message("table", next));
    }

    public void reset() {
        results = null;
    }

    @ConstructorProperties({"builderApi"})
    public ResultsTableHelper(BuilderApi builderApi) {
        this.builderApi = builderApi;
    }
}
