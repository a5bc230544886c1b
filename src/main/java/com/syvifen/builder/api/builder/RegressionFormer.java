/*
 * Checks a compiled scraper against stored example pages. It re-parses each page's saved HTML
 * source, runs it through Parser.getPage and compares the fresh extraction with the stored one. A
 * full check uses the multi, zero and error example groups; a page check makes each page its own
 * example. compareExamples yields one QueryRegression per example and marks the shared Regressions
 * object REGRESSION when any page differs. comparePages builds the difference messages, and
 * normalizeValue makes numbers, dates and lists comparable.
 */
package com.syvifen.builder.api.builder;

import parsing.DocumentParser;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.syvifen.builder.api.builder.data.PageRegression;
import com.syvifen.builder.api.builder.data.QueryRegression;
import com.syvifen.builder.api.builder.data.RegressionStatus;
import com.syvifen.builder.api.builder.data.Regressions;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.builder.data.QueryExamples;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegressionFormer {

    private static final Logger LOG = LoggerFactory.getLogger(RegressionFormer.class);

    /**
     * All three groups share one Regressions object, so a differing page in any group sets its
     * overall status; a missing group stays null in the result.
     */
    public Regressions checkForRegression(QueryExamples examples, Parser parser, CompiledScraper scraper, WebQueryConfiguration config) {

        Regressions result = new Regressions();
        result.setMulti(compareExamples(result, examples.getMulti(), parser, scraper, config, false));
        result.setZero(compareExamples(result, examples.getZero(), parser, scraper, config, false));
        result.setError(compareExamples(result, examples.getError(), parser, scraper, config, false));

        return result;
    }

    /**
     * Checks every page example as an example of its own, one {@link QueryRegression} per page. In
     * simple mode the pages are not re-extracted (a dry run: every example reports OK).
     */
    public List<QueryRegression> checkForPageRegression(List<Page> pageExamples, Parser parser, CompiledScraper scraper, WebQueryConfiguration config, boolean simpleMode) {
        // A null list gives an empty list, unlike compareExamples, which returns null. The
        // Regressions object passed below is discarded, so only per-page statuses reach the
        // caller.
        if (pageExamples == null) return Collections.emptyList();

        List<QueryExample> examples = new ArrayList<>();
        for (Page pageExample : pageExamples) {
            QueryExample example = new QueryExample();
            example.setPages(Collections.singletonList(pageExample));
            examples.add(example);
        }
        return compareExamples(new Regressions(), examples, parser, scraper, config, simpleMode);
    }

    @SneakyThrows
    List<QueryRegression> compareExamples(Regressions regression, List<QueryExample> examples, Parser parser, CompiledScraper scraper, WebQueryConfiguration config, boolean dryRun) {

        // Dry runs and examples without pages still produce an entry, with status OK and no page
        // regressions.
        if (examples == null) return null;

        List<QueryRegression> queryRegressions = new ArrayList<>();

        for (QueryExample example : examples) {
            List<PageRegression> pageRegressionList = new ArrayList<>();
            RegressionStatus queryRegressionStatus = RegressionStatus.OK;
            // Pages are numbered from 1 by position; the counter also advances past skipped pages,
            // so numbers follow the example's page order.
            int page = 1;
            if (example.getPages() != null && ! dryRun) {
                for (Page expectedPage : example.getPages()) {
                    // Pages lacking results or saved source cannot be re-checked and add no entry.
                    if (expectedPage != null && expectedPage.getResults() != null && expectedPage.getSource() != null) {

                        // The saved source is parsed again with the playback's JavaScript setting;
                        // connector GUIDs are null, so cache keys differ only by page number, URL,
                        // DOM and configuration.
                        Page extractedPage = parser.getPage(new Parser.ParseParameter(null, null, page, expectedPage.getPageUrl(), DocumentParser.parse(expectedPage.getSource(), config.getPlayback().isJavascriptDisabled()),
                                        config), scraper, Scraper.QueryType.HTML);


                        PageRegression pageRegression = comparePages(expectedPage, extractedPage);
                        if (pageRegression != null) {
                            queryRegressionStatus = RegressionStatus.REGRESSION;
                            regression.setStatus(RegressionStatus.REGRESSION);
                        }
                        // A matching page adds a null, keeping the list aligned with the checked
                        // pages.
                        pageRegressionList.add(pageRegression);
                    }
                    page++;
                }
            }

            queryRegressions.add(new QueryRegression(queryRegressionStatus, pageRegressionList));
        }

        return queryRegressions;
    }

    /**
     * Returns null when nothing differs; otherwise a PageRegression with the extracted page, the
     * messages and the names of differing fields. Result rows are compared field by field only
     * when both lists have the same size.
     */
    private static PageRegression comparePages(Page expectedPage, Page extractedPage) {
        Set<String> compareMessages = new HashSet<>();
        Set<String> fields = new HashSet<>();
        PageRegression pageRegression = new PageRegression(extractedPage, compareMessages, fields);

        if (!Objects.equal(expectedPage.getTotalResults(), extractedPage.getTotalResults())) {
            compareMessages.add("Total results do not match: " + expectedPage.getTotalResults() + " != " + extractedPage.getTotalResults());
        }
        if (!Objects.equal(expectedPage.getError(), extractedPage.getError())) {
            compareMessages.add("Error does not match: " + expectedPage.getError() + " != " + extractedPage.getError());
        }
        if (!Objects.equal(expectedPage.getResults(), extractedPage.getResults())) {

            List<Map<String, Object>> expectedResults = expectedPage.getResults() != null ? expectedPage.getResults() : Collections.emptyList();
            List<Map<String, Object>> extractedResults = extractedPage.getResults() != null ? extractedPage.getResults() : Collections.emptyList();

            if (expectedResults.size() != extractedResults.size()) {
                compareMessages.add("Number of extracted results do not match: " + expectedResults.size() + " != " + extractedResults.size());

            } else {
                for (int i = 0; i < expectedResults.size(); i++) {
                    final Map<String, Object> erMap = expectedResults.get(i);
                    final Map<String, Object> xrMap = extractedResults.get(i);
                    // Only keys of the expected row are checked, so extra fields in the extracted
                    // row are not reported; a key missing there compares as null.
                    for (Map.Entry<String, Object> entry : erMap.entrySet()) {
                        Object valueOfExtracted = normalizeValue(xrMap.get(entry.getKey()));
                        Object valueOfEntry = normalizeValue(entry.getValue());
                        if (!Objects.equal(valueOfEntry, valueOfExtracted)) {
                            LOG.warn("Does not match: {} != {}", entry.getValue(), xrMap.get(entry.getKey()));
                            fields.add(entry.getKey());
                        }
                    }
                }
                if (fields.size() != 0) {
                    compareMessages.add("Field values do not match.");
                }

            }
        }

        return compareMessages.size() == 0 ? null : pageRegression;
    }

    /**
     * Numbers become a float widened to double, so Integer 1 and Double 1.0 compare equal. Dates
     * become their millisecond time and then follow the number rule. Lists are normalized element
     * by element through a lazy Guava view, and other values are returned unchanged.
     */
    static Object normalizeValue(Object value) {
        if (value instanceof List) {
            List l = (List) value;

            value = Lists.transform(l, new Function<Object, Object>() {
                @Override
                public Object apply(Object input) {
                    return normalizeValue(input);
                }
            });
        } else if (value instanceof Date) {
            value = normalizeValue(((Date) value).getTime());
        } else if (value instanceof Number) {
            value = ((Number)value).floatValue() + 0.0;
        }
        return value;
    }
}
