/*
 * Suggests result fields for the rows that a compiled scraper selects on a page. guessData takes
 * at most the first ten selected rows and serializes each into one XML fragment, opening any table
 * tags the row needs and marking the innermost wrapper with a guess attribute. A single-thread
 * executor then parses the fragment back, selects the marked wrappers as rows, tokenizes and
 * aligns them, and builds, cleans and labels columns into an extraction plan. toResultFields turns
 * each plan column into a ResultField with example selections. Errors while building the fragment
 * return an already failed future, and errors inside the task fail the returned future.
 */
package com.syvifen.builder.api.builder;

import align.XPathAligner;
import align.ColumnCleaner;
import align.ColumnSource;
import align.HierarchyBuilder;
import align.AlignmentContext;
import aligner.HirschbergTokenAligner;
import aligner.NodeXPathIndex;
import app.columns.ColumnLabeler;
import app.columns.ColumnNode;
import app.columns.ColumnTags;
import extract.ExtractionPlan;
import extract.RowDef;
import extract.RowResults;
import extract.SourceConfig;
import app.scraper.DomResultExtractor;
import dom.NodeSerializer;
import json.JsonMapper;
import budget.CpuBudget;
import timing.Stopwatch;
import app.util.DebugDump;
import app.util.DebugHistory;
import app.util.NodeMap;
import app.util.TimeoutGuard;
import app.util.XPathUtil;
import xpath.XPathEvaluator;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.XPathType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSuggester {
    private static final Logger logger = LoggerFactory.getLogger(DataSuggester.class);

    private NodeSerializer serializer;

    private ListeningExecutorService executor;

    /**
     * Static, so every instance and every suggestion run gets the same budget, which is handed to
     * a new Stopwatch at the start of each run.
     */
    private static long timeLimit = 3000000000L;

    /**
     * Of the work done here, only the executor and the serializer are kept in fields. Because the
     * executor has a single thread, suggestions submitted to one instance run one at a time, in
     * submission order.
     */
    public DataSuggester(BuilderApi api, boolean useBrowserEngine, double maxCPUCapacity, int extractionTimeLimit) {
        new JsonMapper();

        Pattern.compile("(?<=(?:^|[\\s\\p{Punct}>&&[^,.]]))-? ?(?:\\d{4,}|(?:0|[0-9]\\d{0,3}(?:[,\\.]\\d{2,4})*))(?:[,\\.]\\d+)?(?=(?:[a-zA-Z]*(?:[\\s\\p{Punct}\u00a2=<]|$)))");

        // This single-thread executor is never shut down.
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        new XPathEvaluator();
        serializer = new NodeSerializer();

        new SelectionFactory(api);
    }

    /**
     * @return future list of ResultFields suggested on this page
     */
    public ListenableFuture<List<ResultField>> guessData(Document document,
                                                         final String sourceName, CompiledScraper scraper) {
        try {
            // The result may be null, and the loop bound below treats null as zero rows, which
            // yields a fragment holding only the empty root div.
            NodeList selectedRows = DomResultExtractor.selectNodes(document, scraper, 100, CpuBudget.DEFAULT);

            // With 3 selected rows the loop runs 3 times, and with 40 rows it stops after 10.
            final int EXAMPLES_PER_COLUMN = 10;
            StringBuilder sourceXMLBuilder = new StringBuilder("<div>");
            for (int r = 0; r < Math.min(EXAMPLES_PER_COLUMN, selectedRows == null ? 0 : selectedRows.getLength()); r++) {
                Node row = selectedRows.item(r);

                // With a result regexp, the wrapper tag comes from the row's first element child
                // and not from the row itself. If the row has no element child, the tag stays div.
                if (scraper.getResultRegexp() != null) {
                    // wrap the row in the tag of its first child element
                    String localName = "div";

                    NodeList children = row.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            localName = child.getLocalName();
                            break;
                        }
                    }

                    // For example, a first child td gives table, tbody, tr. The first two are
                    // opened plainly and tr carries the guess marker. A first child such as span
                    // gets an empty array here, so the single div below carries the marker.
                    String[] wrapTags = tableWrapperTags(localName);
                    if (wrapTags.length == 0) {
                        wrapTags = new String[] {"div"};
                    }

                    // Opens every wrapper except the last one, outermost first.
                    for (int j = 0; j < wrapTags.length - 1; j++) {
                        sourceXMLBuilder.append("<" + wrapTags[j] + ">");
                    }

                    // Only the innermost wrapper gets the marker, so the xpath in suggest matches
                    // exactly one element per example row.
                    sourceXMLBuilder.append("<" + wrapTags[wrapTags.length - 1] + " guess=\"" + UNIQUE_GUESS_DATA_WRAPPER
                            + "\">");
                    sourceXMLBuilder.append(serializer.serialize(row, true));
                    sourceXMLBuilder.append("</" + wrapTags[wrapTags.length - 1] + ">");

                    // Closes the outer wrappers in reverse order, from index length-2 down to 0,
                    // so the tags nest correctly.
                    for (int j = wrapTags.length - 2; j >= 0; j--) {
                        sourceXMLBuilder.append("</" + wrapTags[j] + ">");
                    }
                } else {
                    // Without a regexp, the row's own tag decides which table ancestors to open.
                    // For example, a tr row opens table and tbody, and then a tr carrying the
                    // marker wraps the serialized row. An li row opens no ancestors and gets only
                    // the marked li.
                    String[] wrapTags = tableWrapperTags(row.getLocalName());
                    for (String wrapTag : wrapTags) {
                        sourceXMLBuilder.append("<" + wrapTag + ">");
                    }

                    sourceXMLBuilder.append("<" + row.getLocalName() + " guess=\"" + UNIQUE_GUESS_DATA_WRAPPER + "\">");
                    sourceXMLBuilder.append(serializer.serialize(row, true));
                    sourceXMLBuilder.append("</" + row.getLocalName() + ">");

                    // Closes the ancestors innermost first, so that they mirror the opening loop.
                    for (int j = (wrapTags.length - 1); j >= 0; j--) {
                        sourceXMLBuilder.append("</" + wrapTags[j] + ">");
                    }
                }
            }
            // Closes the root div, so the fragment always has one root, even when no rows were
            // added.
            sourceXMLBuilder.append("</div>");
            final String sourceXML = sourceXMLBuilder.toString();
            // The fragment is built on the calling thread. Only the parsing and alignment below
            // run on the executor thread.
            return executor.submit(new Callable<List<ResultField>>() {
                private List<ResultField> suggest() {
                    try {
                        // The guard wraps this stopwatch, and its check() is called after each row
                        // is tokenized below.
                        Stopwatch stopWatch = new Stopwatch(timeLimit);
                        SourceConfig testConfig = new SourceConfig(sourceName, sourceXML);
                        testConfig.progress = new TimeoutGuard(stopWatch);

                        // XPath expression to use:
                        String xpath = "//*[@guess='" + UNIQUE_GUESS_DATA_WRAPPER + "']";

                        Document parsedDoc = XPathUtil.parse(testConfig.html);
                        // The marked wrappers, in document order, become the rows of the row
                        // definition used for alignment.
                        final ArrayList newNodeList = XPathUtil.selectNodes(parsedDoc, xpath);
                        RowDef actualRowDef = new RowDef(xpath, newNodeList);

                        ColumnSource finder = new ColumnSource(testConfig.sourceName, actualRowDef);
                        finder.progress = testConfig.progress;

                        long start = System.currentTimeMillis();
                        List rows = finder.getSource().rows;
                        DebugHistory.setScope(finder.name, (String) null);
                        finder.aligner = new HirschbergTokenAligner();

                        AlignmentContext alignment = new AlignmentContext(rows);
                        alignment.aligner = finder.aligner;
                        alignment.progress = finder.progress;

                        // tokenize each row
                        List rowNodes = alignment.nodes;
                        // The index i becomes each row's rowNumber, which also names that row's
                        // debug dump file.
                        ArrayList<NodeXPathIndex> tokenRows = new ArrayList<>();
                        for (int i = 0; i < rowNodes.size(); i++) {
                            tokenRows.add(new NodeXPathIndex(i, (Node) rowNodes.get(i)));
                        }
                        List<NodeXPathIndex> tokenized = tokenRows;
                        for (NodeXPathIndex tokens : tokenRows) {
                            // If any row fails to build its tokens, the whole list becomes null.
                            // Alignment and the plan are then skipped, and an empty list is
                            // returned.
                            if (!tokens.build()) {
                                tokenized = null;
                                break;
                            }
                            alignment.progress.check();
                        }
                        if (tokenized != null && DebugHistory.isEnabled()) {
                            for (NodeXPathIndex tokens : tokenRows) {
                                DebugHistory.writeFile("tokens_of_rows/row" + tokens.rowNumber,
                                        DebugDump.dumpItems(tokens.getEntries(), true));
                            }
                        }
                        alignment.tokenRows = tokenized;

                        List alignedRows;
                        // A null token list carries through as null aligned rows, and then as a
                        // null plan.
                        if (alignment.tokenRows == null) {
                            alignedRows = null;
                        } else {
                            alignment.alignedTokens = alignment.aligner.align(alignment.tokenRows);
                            alignedRows = alignment.alignedTokens;
                        }

                        ExtractionPlan plan;
                        if (alignedRows == null) {
                            plan = null;
                        } else {
                            long columnsStart = System.currentTimeMillis();
                            // The node map is filled by the XPath aligner and then read by the
                            // hierarchy builder, so both must get the same instance.
                            NodeMap nodeMap = new NodeMap<>();
                            List columns = new XPathAligner(rows, alignedRows, nodeMap).align();
                            HierarchyBuilder hierarchyBuilder = new HierarchyBuilder(rows, columns);
                            hierarchyBuilder.progress = finder.progress;
                            ColumnNode root = hierarchyBuilder.buildHierarchy(finder.name, nodeMap);
                            // If no hierarchy can be built, no plan is made and no fields are
                            // suggested.
                            if (root == null) {
                                plan = null;
                            } else {
                                // Columns covered by others are removed before the plan is built,
                                // so each remaining column becomes one ResultField.
                                List cleanedColumns = new ColumnCleaner(root).removeCoveredColumns();
                                new StringBuilder("columns took ")
                                        .append(System.currentTimeMillis() - columnsStart);
                                plan = new ExtractionPlan(finder.name, finder.getSource(), cleanedColumns);
                                // Labels are applied to the plan's results before toResultFields
                                // reads them as xpaths.
                                ColumnLabeler.labelColumns(plan.getResults());
                                DebugDump.printColumns("final", plan.getResults());
                                if (DebugHistory.isEnabled()) {
                                    DebugHistory.writeFile("printResults", DebugDump.dumpCells(
                                            ExtractionPlan.collectNodes(plan.getRowDef().rows.size(), plan.getResults())));
                                }
                                new StringBuilder("return. took ")
                                        .append(System.currentTimeMillis() - start);
                                if (DebugHistory.isEnabled()) {
                                    DebugDump.printColumns("final2", plan.getResults());
                                    DebugHistory.flushAll();
                                }
                            }
                        }

                        // If no plan was produced (no rows, too many tokens, no columns), no
                        // fields are suggested.
                        return plan == null ? new ArrayList<ResultField>() : DataSuggester.this.toResultFields(plan);
                    } catch (Exception e) {
                        // The exception propagates out of call(), so the executor completes the
                        // returned future with it.
                        throw e;
                    }
                }

                @Override
                public final List<ResultField> call() {
                    return this.suggest();
                }
            });
        } catch (Exception ex) {
            // Failures while selecting or serializing rows reach the caller through the same
            // future as failures in the task.
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Builds one ResultField per plan result. The result's label becomes both the field's xpath
     * and each example's xpath, and its context becomes the property.
     */
    private List<ResultField> toResultFields(ExtractionPlan plan) {
        // build out the results
        List<ResultField> resultFields = new ArrayList<ResultField>();
        for (RowResults rowResults : plan.getResults()) {
            ResultField resultField = new ResultField();

            resultField.setXpath(rowResults.label);
            resultField.setProperty(rowResults.context);

            // convert type
            String context = rowResults.context;
            // The type comes from the underscore-separated context, skipping a trailing all-digit
            // part. For example, price_2 splits into [price, 2], so lastIdx drops from 1 to 0
            // before the conversion.
            String[] contextParts = context.split("_");
            int lastIdx = contextParts.length - 1;
            if (contextParts[lastIdx].matches("\\d+")) {
                lastIdx--;
            }

            String dataType = ColumnTags.toDataType(contextParts, lastIdx).toString();
            resultField.setType(dataType);
            // Every suggested field gets the TEXTSET xpath type, whatever data type was derived.
            resultField.setXpathType(XPathType.TEXTSET);

            // add in examples
            List<Selection> examples = new ArrayList<Selection>();
            // Each value in each row's list becomes one example selection. A row with values [a,
            // b] gives two selections, and a row mapped to null gives none.
            for (Map.Entry<Integer, ArrayList<String>> rowValues : rowResults.valuesByRow.entrySet()) {
                int maxColumnLength =
                        rowValues.getValue() == null ? 0 : rowValues.getValue().size();

                for (int i = 0; i < maxColumnLength; i++) {
                    if (rowResults.valuesByRow.get(rowValues.getKey()) == null) {
                        continue;
                    }

                    if (rowResults.valuesByRow.get(rowValues.getKey()).size() <= i) {
                        continue;
                    }

                    Selection selection = new Selection();
                    selection.setSelectedHTML(rowResults.valuesByRow.get(rowValues.getKey())
                            .get(i));
                    selection.setXpaths(Arrays.asList(rowResults.label));
                    examples.add(selection);
                }
            }
            resultField.setExamples(examples);

            resultFields.add(resultField);
        }

        return resultFields;
    }

    /**
     * The xpath in suggest selects every element whose guess attribute has this value, so only the
     * wrappers built in guessData should carry it.
     */
    private static final String UNIQUE_GUESS_DATA_WRAPPER = "guess-data-wrapper";

    /**
     * Returns the table ancestors a row tag needs, outermost first. For example, td and th give
     * table, tbody, tr, and tr gives table, tbody. Any other tag gives an empty array.
     */
    private static String[] tableWrapperTags(String localName) {
        switch (localName) {
            case "td":
            case "th":
                return new String[] {"table", "tbody", "tr"};
            case "tr":
                return new String[] {"table", "tbody"};
            case "tbody":
                return new String[] {"table"};
            case "tfoot":
                return new String[] {"table"};
            case "thead":
                return new String[] {"table"};
            default:
                return new String[] {};
        }
    }
}
