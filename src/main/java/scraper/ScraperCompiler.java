package scraper;

import stages.DynamicStage;
import stages.SimpleStage;

import regex.CancellationToken;

import xpath.XPathEvaluator;
import xpath.XPathException;

import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Pipeline;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.ScraperPipelineData;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

import json.JsonMapper;

/**
 * Turns a Scraper definition into a CompiledScraper. Each instance owns its XPath evaluator and
 * config mapper, and both are reused across compile calls.
 */
public final class ScraperCompiler {

    /**
     * {@link XPathEvaluator} producing compiled {@link XPathExpression}s.
     */
    private final XPathEvaluator xpathCompiler = new XPathEvaluator();

    /**
     * {@link JsonMapper} used for converting stage configurations into their typed configuration classes.
     */
    private final JsonMapper configMapper = new JsonMapper();

    /**
     * Compiles the given source {@link Scraper} into a {@link CompiledScraper}.
     *
     * @param source The {@link Scraper} instance to compile.
     *
     * @return A {@link CompiledScraper} instance that represents a compiled version of <code>source</code>.
     *
     * @throws NullPointerException when <code>source</code> is <code>null</code>.
     */
    public final CompiledScraper compile(Scraper source) throws XPathException {
        CompiledScraper result = new CompiledScraper();

        // Each XPath and regexp field is compiled independently. A null source field stays null in
        // the result, while empty XPath strings are dropped from the lists. The same namespaces
        // map applies to all of them.
        result.setTotalResultsXPaths(compileXPaths(source.getTotalResultsXPaths(), source.getNamespaces()));
        result.setTotalResultsRegularExpression(compileRegexp(source.getTotalResultsRegExp()));
        result.setNoResultsXPaths(compileXPaths(source.getNoResultsXPaths(), source.getNamespaces()));
        result.setNoResultsRegExp(compileRegexp(source.getNoResultsRegExp()));
        result.setResultXPaths(compileXPaths(source.getResultXPaths(), source.getNamespaces()));
        result.setResultRegexp(compileRegexp(source.getResultRegexp()));
        result.setErrorXPaths(compileXPaths(source.getErrorXPaths(), source.getNamespaces()));
        result.setErrorRegexp(compileRegexp(source.getErrorRegexp()));
        result.setResultPipeline(buildPipeline(source.getResultPipeline(), source.getNamespaces()));
        result.setSingleResultPipeline(buildPipeline(source.getSingleResultPipeline(), source.getNamespaces()));
        result.setIgnoreFirst(source.getIgnoreFirst());

        // Every compiled scraper gets version 4, whatever the source holds.
        result.setVersion(4);
        return result;
    }

    /**
     * Builds a {@link Pipeline} from the given stage configurations. Stages of other than the simple and dynamic
     * types are skipped.
     *
     * @param stageConfigs The stage configurations; or <code>null</code> in case the pipeline is not defined.
     * @param namespaces   A map of namespace prefixes to URIs, handed to every stage.
     *
     * @return A {@link Pipeline} instance, or <code>null</code> in case no configurations were given or the pipeline
     * was empty.
     */
    private Pipeline<ScraperPipelineData> buildPipeline(List<Scraper.PipelineStageConfig> stageConfigs, Map<String, String> namespaces) {
        if (stageConfigs == null) return null;

        // Capacity is sized to all configs, even though unsupported types are skipped later.
        Pipeline<ScraperPipelineData> result = new Pipeline<>(stageConfigs.size());

        // Create pipeline stages from the scraper configuration.
        for (Scraper.PipelineStageConfig stageConfig : stageConfigs) {
            // Stages keep the order of their configurations. Any type other than SIMPLE or DYNAMIC
            // is ignored without error. For example, three configs with one unknown type yield two
            // stages.
            switch (stageConfig.getType()) {
                case SIMPLE:
                    SimpleScraperPipelineStageConfig simpleStageConfig = this.configMapper.convert(stageConfig.getConfiguration(), SimpleScraperPipelineStageConfig.class);
                    result.appendStage(new SimpleStage(simpleStageConfig, namespaces));
                    break;
                case DYNAMIC:
                    DynamicScraperPipelineStageConfig dynamicStageConfig = this.configMapper.convert(stageConfig.getConfiguration(), DynamicScraperPipelineStageConfig.class);
                    result.appendStage(new DynamicStage(dynamicStageConfig, namespaces));
                    break;
                default:
                    break;
            }
        }

        // Return the new pipeline if it has at least 1 stage.
        return result.length() != 0 ? result : null;
    }

    /**
     * Parses the given string-based <code>regexp</code> to an instance of {@link CancellationToken.AbortablePattern}.
     *
     * @param regexp The string-based regular expression to compile.
     *
     * @return A {@link CancellationToken.AbortablePattern} instance, or <code>null</code> when <code>regexp</code> was <code>null</code>.
     */
    private static CancellationToken.AbortablePattern compileRegexp(String regexp) {
        // A null regexp passes through, so an unset expression stays unset instead of failing to
        // parse.
        if (regexp == null) return null;
        return CancellationToken.compile(regexp);
    }

    /**
     * Parses the given XPath expressions to instances of {@link XPathExpression}.
     *
     * @param source     The source of XPath expressions; or <code>null</code> in case no expressions were set.
     * @param namespaces A map of namespace prefixes to URIs.
     *
     * @return A list of {@link XPathExpression}s or <code>null</code> when the given <code>source</code> was null.
     */
    private ArrayList<XPathExpression> compileXPaths(Collection<String> source, Map<String, String> namespaces) throws XPathException {
        // If null, return null.
        if (source == null) {
            // Null stays null so callers can tell "not set" from "set but empty". A source holding
            // only null or empty strings returns an empty list.
            return null;
        }

        // Create result list.
        ArrayList<XPathExpression> result = new ArrayList<>(source.size());

        // Parse expressions.
        for (String expression : source) {
            // Skip null and empty expressions.
            if ((expression != null) && (!expression.isEmpty())) {
                // Namespaces are passed on so that prefixed steps in the expression resolve.
                result.add(this.xpathCompiler.compile(expression, namespaces));
            }
        }

        return result;
    }
}
