/*
 * Builds JavaScript calls that highlight extraction matches in the builder's browser page, and
 * sends them only when they change. updateHighlights reads the compiled configuration from
 * BuilderApi and composes a results-highlight script. It also composes a second script for the
 * current HighlightsDefinition, which targets a field, errors, zero results or the results count.
 * Each script is compared with the last one sent, held in resultsScript and fieldsScript.
 * updateHighlights and reset synchronize on one lock, and the locked flag and capture state decide
 * whether anything is drawn at all.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.syvifen.builder.api.builder.data.HighlightsDefinition;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.SimpleHighlightingConfig;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;
import com.syvifen.scraper.data.XPathType;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;

import app.browser.BrowserWindow;
import app.browser.ViewType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlightingHelper {

    /**
     * Monitor shared by updateHighlights and reset, so the cached scripts and the browser calls
     * derived from them change together.
     */
    private final Object lock = new Object[0];
    private static final Logger logger = LoggerFactory.getLogger(HighlightingHelper.class);

    private final BuilderApi api;

    /**
     * What to highlight besides the result rows; null means only result rows are highlighted.
     */
    private HighlightsDefinition highlights;

    /**
     * Last fields, error or count script sent to the page, or null when none is shown; it is
     * compared with each newly built script so that unchanged highlights are not sent again.
     */
    private String fieldsScript;
    /**
     * Last results-highlight script sent, or null; FIELDS highlighting is built only while this is
     * non-null.
     */
    private String resultsScript;
    /**
     * Starts true, so nothing is highlighted until setLocked(false) is called; while true,
     * updateHighlights clears highlights instead of drawing them.
     */
    private boolean locked = true;


    /**
     * The new definition replaces the current one in every case but one: a FIELDS definition with
     * no property is ignored while a non-FIELDS definition is set. Example: if the current type is
     * ERROR, an incoming FIELDS with a null property leaves ERROR in place, while the same value
     * would replace a null or FIELDS definition.
     */
    final void setDefinition(HighlightsDefinition definition) {


        if (definition == null || definition.getType() != HighlightsDefinition.HighlightType.FIELDS
                || definition.getProperty() != null || this.highlights == null || this.highlights.getType() == HighlightsDefinition.HighlightType.FIELDS) {
            this.highlights = definition;
        }
    }

    final void updateHighlights() {

        synchronized (lock) {
            // Clearing happens only if something was sent before, so repeated calls while locked
            // or not capturing send no scripts.
            if (!api.isCapturing() || locked) {
                if (resultsScript != null || fieldsScript != null) {
                    clearHighlights();
                }
                return;
            }

            // Fields highlighting relies on results highlighting. So if results go, so does the fields highlighting
            if (highlights != null
                    && highlights.getType() != null
                    && highlights.getType() == HighlightsDefinition.HighlightType.FIELDS
                    && buildResultsHighlight() == null) {
                // Nulling the cache makes the comparison further down treat any later field script
                // as a change.
                fieldsScript = null;
                api.executeBrowserScript(unhighlightFieldsCall());
            }

            // Set when the results highlight is redrawn, forcing the second script to be re-sent
            // below even when it is unchanged, since fields highlighting builds on the results
            // highlighting.
            boolean firstDone = false;

            /***************
             * Build results highlight
             */
            String resHi;
            // Objects.equal treats two nulls as equal, so a still-absent results highlight sends
            // nothing; on a change the old result highlights are removed and the new ones drawn in
            // one script.
            if (!Objects.equal((resHi = buildResultsHighlight()), resultsScript)) {
                resultsScript = resHi;
                String script = buildResultsUnhighlight() + resultsScript;

                // evaluateScript is asynchronous; the returned number goes to the wizard view as
                // "highlighted-rows", or 0 when the script returns null. A failure is only logged,
                // and resultsScript keeps the new value either way.
                Futures.addCallback(api.evaluateScript(script), new FutureCallback<Number>() {
                    @Override
                    public void onSuccess(Number result) {
                        api.message(ViewType.WIZARD, new Message("highlighted-rows", result == null ? Integer.valueOf(0) : result));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        logger.error("ERROR", t);
                    }
                });
                firstDone = true;
            }

            /***************
             * Build fields highlight
             */
            String fHi;
            WebQueryConfiguration config;
            if (highlights != null && highlights.getType() != null) {

                // A missing compiled configuration or extraction section leaves fHi null, which
                // later sends the unhighlight-fields call if a script was shown.
                if ((config = api.getCompiledConfiguration()) != null && config.getExtraction() != null) {
                    switch (highlights.getType()) {
                        case FIELDS:
                            // Field highlighting needs result XPaths and an active results
                            // highlight; otherwise fHi is null.
                            if (config.getExtraction().getResultXPaths() != null && config.getExtraction().getResultXPaths().size() != 0
                                    && resultsScript != null) {

                                // Finds the pipeline stage that produces the selected property;
                                // with no stage or no XPaths there is nothing to highlight.
                                SimpleHighlightingConfig dt = findHighlightConfig(highlights.getProperty(), config.getExtraction().getResultPipeline());
                                if (dt == null || dt.getXPaths() == null || dt.getXPaths().size() == 0) {
                                    fHi = null;
                                    break;
                                }

                                // Each XPath loses a trailing attribute step so the owning element
                                // is highlighted, e.g. "//div/a/@href" becomes "//div/a". Only the
                                // first XPath is passed, followed by the regexp and both dynamic
                                // XPath lists, each serialized as a script literal.
                                fHi = resolveFunctionName("syvifen_highlightFields") + "("
                                        + BrowserWindow.getSerializer().serialize(firstXPathList(Lists.newArrayList(Lists.transform(dt.getXPaths(), new Function<String, String>() {
                                    @Override
                                    public String apply(String input) {
                                        return input == null ? null : input.replaceFirst("/@\\w+$", ""); // remove attribute part
                                    }
                                }))))
                                        + ',' + BrowserWindow.getSerializer().serialize(dt.getRegexp())
                                        + ',' + BrowserWindow.getSerializer().serialize(dt.getDynamicXPaths())
                                        + ',' + BrowserWindow.getSerializer().serialize(dt.getCheckedDynamicXPaths())
                                        + ");";
                            } else {
                                fHi = null;
                            }
                            break;
                        case ERROR:
                            if (config.getExtraction().getErrorXPaths() != null && config.getExtraction().getErrorXPaths().size() != 0) {
                                // Error and zero-results highlights pass only the first configured
                                // XPath and the matching regexp to the generic highlight function.
                                fHi = resolveFunctionName("syvifen_highlight") + "("
                                        + BrowserWindow.getSerializer().serialize(firstXPathList(config.getExtraction().getErrorXPaths()))
                                        + ","
                                        + BrowserWindow.getSerializer().serialize(config.getExtraction().getErrorRegexp())
                                        + ");";
                            } else {
                                fHi = null;
                            }
                            break;
                        case ZERO_RESULTS:
                            if (config.getExtraction().getNoResultsXPaths() != null && config.getExtraction().getNoResultsXPaths().size() != 0) {
                                fHi = resolveFunctionName("syvifen_highlight") + "("
                                        + BrowserWindow.getSerializer().serialize(firstXPathList(config.getExtraction().getNoResultsXPaths()))
                                        + ","
                                        + BrowserWindow.getSerializer().serialize(config.getExtraction().getNoResultsRegExp())
                                        + ");";
                            } else {
                                fHi = null;
                            }
                            break;
                        case RESULTS_COUNT:
                            if (config.getExtraction().getTotalResultsXPaths() != null && config.getExtraction().getTotalResultsXPaths().size() != 0) {
                                // Same call as for errors, with the literal arguments false and
                                // true appended.
                                fHi = resolveFunctionName("syvifen_highlight") + "("
                                        + BrowserWindow.getSerializer().serialize(firstXPathList(config.getExtraction().getTotalResultsXPaths()))
                                        + ","
                                        + BrowserWindow.getSerializer().serialize(config.getExtraction().getTotalResultsRegExp())
                                        + ", false, true);";
                            } else {
                                fHi = null;
                            }
                            break;
                        default:
                            // Reached only for a HighlightType constant not handled above.
                            throw new RuntimeException("Eeek, can't generate highlight " + highlights.getType());

                    }
                } else {
                    fHi = null;
                }
            } else {
                fHi = null;
            }
            // Resends when the results were redrawn or the second script changed; a null script
            // becomes the unhighlight-fields call so earlier highlights are removed.
            if (firstDone || !Objects.equal(fieldsScript, fHi)) {

                fieldsScript = fHi;

                String script = fieldsScript == null
                        ? unhighlightFieldsCall()
                        : fieldsScript;
                api.executeBrowserScript(script);
            }
        }
    }

    /**
     * Removes both kinds of highlight in one browser call and forgets both cached scripts, so the
     * next update draws everything again; updateHighlights calls it while holding lock.
     */
    final void clearHighlights() {
        api.executeBrowserScript(buildResultsUnhighlight() + unhighlightFieldsCall());
        resultsScript = null;
        fieldsScript = null;
    }

    private String unhighlightFieldsCall() {
        return resolveFunctionName("syvifen_unhighlightFields") + "();\n";
    }

    /**
     * Function names used in scripts come from BuilderApi by key rather than being written
     * literally.
     */
    private String resolveFunctionName(String key) {
        return api.getBrowserFunction(key);
    }

    /**
     * Narrows an XPath list to its first entry, e.g. ["//tr","//li"] becomes ["//tr"]; a null or
     * empty list gives an empty list, never null.
     */
    private static List<String> firstXPathList(List<String> xpaths) {
        if (xpaths == null || xpaths.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(xpaths.get(0));
    }

    /**
     * Scans stages in order and builds the config from the first SIMPLE or DYNAMIC stage whose
     * property equals highlightProperty; other stage types are skipped. Returns null when either
     * argument is null or nothing matches. Each stage configuration is deserialized again on every
     * call.
     */
    private SimpleHighlightingConfig findHighlightConfig(String highlightProperty, List<Scraper.PipelineStageConfig> stageConfigurations) {
        if (stageConfigurations == null || highlightProperty == null) {
            return null;
        }

        for (Scraper.PipelineStageConfig stage : stageConfigurations) {
            switch (stage.getType()) {

                case SIMPLE:
                    SimpleScraperPipelineStageConfig ssps =
                            BrowserWindow.getSerializer().deserialize(stage.getConfiguration(), SimpleScraperPipelineStageConfig.class);

                    if (highlightProperty.equals(ssps.getProperty())) {
                        SimpleHighlightingConfig highlightConfig = new SimpleHighlightingConfig();
                        // Only set the regex for nodesets or non-string values
                        if (ssps.getXpathType() == XPathType.NODESET || ssps.getType() != DataType.Type.STRING) {
                            highlightConfig.setRegexp(ssps.getRegexp());
                        }
                        // All XPaths of a simple stage are kept here; the FIELDS branch of
                        // updateHighlights later passes only the first.
                        highlightConfig.setXPaths(ssps.getXpaths());
                        return highlightConfig;
                    }

                    break;

                case DYNAMIC:
                    DynamicScraperPipelineStageConfig dpssps =
                            BrowserWindow.getSerializer().deserialize(stage.getConfiguration(), DynamicScraperPipelineStageConfig.class);

                    if (highlightProperty.equals(dpssps.getProperty())) {
                        SimpleHighlightingConfig highlightConfig = new SimpleHighlightingConfig();
                        // Dynamic stages get a regexp only for NODESET XPaths, whatever their data
                        // type.
                        if (dpssps.getXpathType() == XPathType.NODESET) {
                            highlightConfig.setRegexp(dpssps.getRegexp());
                        }
                        highlightConfig.setXPaths(firstXPathList(dpssps.getXpaths()));
                        highlightConfig.setDynamicXPaths(dpssps.getDynamicXPaths());
                        highlightConfig.setCheckedDynamicXPaths(dpssps.getCheckedDynamicXPaths());

                        return highlightConfig;
                    }
                    break;
            }
        }

        return null;
    }

    /**
     * Returns null when there are no result XPaths or the definition is ERROR or ZERO_RESULTS,
     * which show no result rows. The script starts with return so that evaluateScript yields the
     * highlight function's value, later sent as highlighted-rows. Example: ignoreFirst 1 with
     * XPaths ["//tr","//li"] gives a call with arguments 1, ["//tr"] and the serialized regexp.
     */
    private String buildResultsHighlight() {
        String resHi;
        WebQueryConfiguration config = api.getCompiledConfiguration();
        if (config.getExtraction() == null
                || config.getExtraction().getResultXPaths() == null
                || (highlights != null
                && (highlights.getType() == HighlightsDefinition.HighlightType.ERROR
                || highlights.getType() == HighlightsDefinition.HighlightType.ZERO_RESULTS))) {
            return null;
        } else {
            resHi = "return " + resolveFunctionName("syvifen_highlightResults") + "("
                    + config.getExtraction().getIgnoreFirst() + ","
                    + BrowserWindow.getSerializer().serialize(firstXPathList(config.getExtraction().getResultXPaths()))
                    + ","
                    + BrowserWindow.getSerializer().serialize(config.getExtraction().getResultRegexp())
                    + ");\n";
        }
        return resHi;
    }

    private String buildResultsUnhighlight() {
        return resolveFunctionName("syvifen_unhighlightResults") + "(); \n";
    }

    /**
     * Forgets the cached scripts without touching the page, so the next updateHighlights treats
     * both scripts as changed and resends them.
     */
    public void reset() {
        synchronized (lock) {
            fieldsScript = resultsScript = null;
        }
    }

    /**
     * Locking first makes updateHighlights take its early branch and clear the page; reset then
     * drops the cache.
     */
    public void onCapturingOff() {
        setLocked(true);
        updateHighlights();
        reset();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @ConstructorProperties({"builderApi"})
    public HighlightingHelper(BuilderApi builderApi) {
        this.api = builderApi;
    }

}
