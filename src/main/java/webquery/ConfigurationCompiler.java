/*
 * Compiles the wizard's uncompiled configuration into a WebQueryConfiguration and a
 * CompiledScraper. compile returns the previous output untouched when nothing changed; otherwise
 * it always rebuilds the playback. It rebuilds the extraction and the compiled scraper only when
 * the inputs listed by extractionInputs differ. The extraction takes its row XPath and regexp from
 * the result examples and its error, no-results and count XPaths from WebQueryHelper's union
 * extraction. It adds one pipeline stage per result field, built twice: once for the result list
 * and once for the single result. The fullRecompile flag is read on every call and disables both
 * kinds of reuse.
 */
package webquery;

import compiler.CompilerContext;

import dom.NodeSerializer;

import json.JsonMapper;

import regex.RegexEscaper;

import scraper.ScraperCompiler;

import types.TypeResolver;

import webquery.WebQueryHelper.ExtractionMode;
import webquery.WebQueryHelper.GetUnionExtractionParameter;

import xpath.XPathException;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Playback;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Compiles the wizard's uncompiled configuration (example selections, result fields, recorded
 * actions, flags) into the runtime {@link WebQueryConfiguration} and its {@link CompiledScraper}.
 */
@RequiredArgsConstructor
public class ConfigurationCompiler {
	/**
	 * Turns each stage config into a Map, the form Scraper.PipelineStageConfig holds.
	 */
	private static final JsonMapper json = new JsonMapper();
	/**
	 * Renders example HTML as plain text for textOf.
	 */
	private static final NodeSerializer text = new NodeSerializer();
	/** The numbers a results count is read from. */
	private static final String countRegex = "\\d[\\d,.]*";

	private final CompilerContext context;

	/** Compile everything anew instead of reusing the previous output. */
	public boolean fullRecompile;

	/**
	 * Keeps the input beside the results so the next compile can compare against it and reuse
	 * parts.
	 */
	public static class CompilationOutput {
		/** The configuration compiled. */
		public WebQueryUncompiledConfiguration uncompiledConfiguration;
		public WebQueryConfiguration compiledConfiguration;
		public CompiledScraper compiledScraper;
		/** What the .io export writes: the uncompiled configuration. */
		public Object data;
	}

	/**
	 * @param previous the last output or null; reused whole when the configuration is unchanged,
	 *        its extraction when the examples and fields are unchanged
	 */
	public CompilationOutput compile(CompilationOutput previous, WebQueryUncompiledConfiguration uc) throws XPathException {
		// Reuse needs a previous output that recorded its input; fullRecompile turns it off even
		// for an identical configuration.
		boolean reuse = !fullRecompile && previous != null && previous.uncompiledConfiguration != null;
		// Relies on the configuration's equals; the caller gets back the very same output object.
		if (reuse && uc.equals(previous.uncompiledConfiguration))
			return previous;

		WebQueryConfiguration config = new WebQueryConfiguration();
		config.setPlayback(playback(uc));
		config.setQueryType(uc.getQueryType());
		config.setVersion(uc.getVersion());

		CompilationOutput output = new CompilationOutput();
		output.uncompiledConfiguration = uc;
		output.data = uc;
		output.compiledConfiguration = config;
		// List.equals compares the inputs position by position. If only playback fields such as
		// the URL or actions changed, the new output shares the previous Scraper and
		// CompiledScraper instances.
		if (reuse && extractionInputs(uc).equals(extractionInputs(previous.uncompiledConfiguration))) {
			config.setExtraction(previous.compiledConfiguration.getExtraction());
			output.compiledScraper = previous.compiledScraper;
		} else {
			config.setExtraction(extraction(uc));
			// Compiled from the Scraper just set, so the configuration and the compiled scraper
			// always match.
			output.compiledScraper = new ScraperCompiler().compile(config.getExtraction());
		}
		return output;
	}

	/**
	 * Only the fields that extraction reads; playback settings are left out so that changing them
	 * never triggers a scraper recompile.
	 */
	private static List<Object> extractionInputs(WebQueryUncompiledConfiguration uc) {
		return Arrays.<Object>asList(uc.getResultExamples(), uc.getErrorExamples(), uc.getNoResultsExamples(), uc.getResultsCountExamples(),
				uc.getIgnoreResults(), uc.getXpath(), uc.getResultFields(), uc.getLocale());
	}

	private static Playback playback(WebQueryUncompiledConfiguration uc) {
		Playback playback = new Playback();
		// Without a URL, the Playback keeps whatever value it was constructed with.
		if (uc.getUrl() != null)
			playback.setUrl(uc.getUrl());
		playback.setBrowserActions(actions(uc.getBrowserActions()));
		playback.setLoginBrowserActions(actions(uc.getLoginBrowserActions()));
		playback.setJavascriptDisabled(uc.isJavascriptDisabled());
		playback.setJavascriptDisabledForLogin(uc.isJavascriptDisabledForLogin());
		playback.setJavascriptDisabledForLastAction(uc.isJavascriptDisabledForResultsPage());
		playback.setJavascriptWhitelist(uc.getJavascriptWhitelist());
		playback.setHttp10(uc.isHttp10());
		playback.setFixHtml(!uc.isSkipHtmlTransform());
		// Without pagination, the user's max pages is ignored in favour of DEFAULT_MAX_PAGES.
		playback.setMaxPages(uc.isPaginationEnabled() ? uc.getMaxPages() : WebQueryUncompiledConfiguration.DEFAULT_MAX_PAGES);
		// A pagination request is added only when pagination is on and a URL was given.
		if (uc.isPaginationEnabled() && uc.getPaginationUrl() != null)
			playback.setPaginationRequests(Collections.singletonList(uc.getPaginationUrl()));
		playback.setCrawler(uc.getMode() == Mode.CRAWLER);
		return playback;
	}

	private static List<BrowserAction> actions(List<UncompiledWebQueryBrowserAction> recorded) {
		// A null list stays null; an empty list gives an empty list.
		if (recorded == null)
			return null;
		List<BrowserAction> actions = new ArrayList<BrowserAction>();
		for (UncompiledWebQueryBrowserAction r : recorded) {
			BrowserAction action = new BrowserAction();
			action.setType(r.getType());
			action.setValue(r.getValue());
			action.setInput(r.getInput());
			// Resolved case-insensitively; an unknown or null type name leaves the input type
			// null.
			action.setInputType(TypeResolver.resolve(r.getInputType()));
			action.setFormat(r.getFormat());
			action.setDomain(r.getDomain());
			if (r.getElement() != null) {
				BrowserAction.Element element = new BrowserAction.Element();
				element.setId(r.getElement().getHtmlId());
				element.setName(r.getElement().getName());
				element.setFormName(r.getElement().getFormName());
				element.setFormId(r.getElement().getFormHtmlId());
				// Without a recorded XPath, the element gets no XPath list.
				if (r.getElement().getXpath() != null)
					element.setXpaths(Collections.singletonList(r.getElement().getXpath()));
				action.setElement(element);
			}
			actions.add(action);
		}
		return actions;
	}

	private static Scraper extraction(WebQueryUncompiledConfiguration uc) {
		Scraper scraper = new Scraper();
		scraper.setIgnoreFirst(uc.getIgnoreResults());

		Set<Selection> results = examples(uc.getResultExamples());
		// An explicit XPath wins. Otherwise the common XPath of the result examples is used, and
		// that is null when they have no XPaths, so no result XPath or regexp is set.
		String rowXPath = !Strings.isNullOrEmpty(uc.getXpath()) ? uc.getXpath() : ExampleXPaths.commonXPath(results);
		if (rowXPath != null) {
			scraper.setResultXPaths(Collections.singletonList(rowXPath));
			// A user-given XPath without examples yields the XPath alone, without a row regexp.
			if (!results.isEmpty())
				scraper.setResultRegexp(new ExtractionBuilder().buildExtraction(rowXPath, results, ExtractionMode.ROW, null));
		}

		// Without a regexp built from context, the examples' text is the message looked for: any
		// text at a position would make every page an error page or a no-results page.
		WebQueryHelper.Extraction errors = union(uc.getErrorExamples(), null);
		if (errors != null) {
			scraper.setErrorXPaths(Collections.singletonList(errors.xPath));
			scraper.setErrorRegexp(errors.regExp != null ? errors.regExp : textOf(uc.getErrorExamples()));
		}
		WebQueryHelper.Extraction noResults = union(uc.getNoResultsExamples(), null);
		if (noResults != null) {
			scraper.setNoResultsXPaths(Collections.singletonList(noResults.xPath));
			scraper.setNoResultsRegExp(noResults.regExp != null ? noResults.regExp : textOf(uc.getNoResultsExamples()));
		}
		// countRegex is the target, so the regexp captures a number such as "1,234.5". The regexp
		// is stored as given, even when null.
		WebQueryHelper.Extraction count = union(uc.getResultsCountExamples(), countRegex);
		if (count != null) {
			scraper.setTotalResultsXPaths(Collections.singletonList(count.xPath));
			scraper.setTotalResultsRegExp(count.regExp);
		}

		// Both pipelines come from the same fields and differ only in which examples and XPaths
		// they use.
		if (uc.getResultFields() != null) {
			scraper.setResultPipeline(pipeline(uc, false));
			scraper.setSingleResultPipeline(pipeline(uc, true));
		}
		return scraper;
	}

	private static Set<Selection> examples(Collection<Selection> examples) {
		// Null becomes an empty set; LinkedHashSet keeps the examples' order and drops equal
		// duplicates.
		return examples == null ? Collections.<Selection>emptySet() : new LinkedHashSet<Selection>(examples);
	}

	/** The XPath and regexp of a set of examples; null without examples or XPaths. */
	private static WebQueryHelper.Extraction union(Set<Selection> examples, String targetRegexp) {
		// With no examples, or no XPath from the union, the caller sets nothing for that kind of
		// page.
		if (examples == null || examples.isEmpty())
			return null;
		WebQueryHelper.Extraction extraction = WebQueryHelper.extract(new GetUnionExtractionParameter(examples, targetRegexp));
		return extraction.xPath == null ? null : extraction;
	}

	/** A regexp for the visible text of any of the examples. */
	private static String textOf(Set<Selection> examples) {
		Set<String> texts = new LinkedHashSet<String>();
		for (Selection sel : examples) {
			// Missing HTML and blank text are skipped. Two examples reading "No results" and
			// "Nothing found" give their escaped forms joined by "|", and a repeated text appears
			// only once.
			String plain = sel.getSelectedHTML() == null ? "" : text.toPlainText(sel.getSelectedHTML()).trim();
			if (!plain.isEmpty())
				texts.add(RegexEscaper.escape(plain));
		}
		return texts.isEmpty() ? null : Joiner.on("|").join(texts);
	}

	/**
	 * One stage per result field: its XPath (relative to the result, or from the page for the
	 * single result) and, for examples inside a text, the regexp whose group 1 is the value.
	 */
	private static List<Scraper.PipelineStageConfig> pipeline(WebQueryUncompiledConfiguration uc, boolean single) {
		List<Scraper.PipelineStageConfig> stages = new ArrayList<Scraper.PipelineStageConfig>();
		for (ResultField field : uc.getResultFields()) {
			// The single-result pipeline uses each field's single-result examples; the list
			// pipeline uses its ordinary examples.
			Set<Selection> examples = examples(single ? field.getSingleResultExamples() : field.getExamples());
			String common = ExampleXPaths.commonXPath(examples);
			// For the single result, the XPath is always the examples' common page XPath and the
			// field's own XPath is ignored; for the list, the field's XPath is used unless it is
			// empty.
			String xpath = single ? common : Strings.emptyToNull(field.getXpath());
			// Fallback for list fields only: the common XPath, made relative to the result element
			// by a leading ".".
			if (xpath == null && common != null)
				xpath = ExampleXPaths.adjustXPath(true, common);
			// A field with no XPath from either source gets no stage at all.
			if (xpath == null)
				continue;
			String regexp = null;
			// Custom fields and fields without examples get no regexp.
			if (!field.isCustom() && !examples.isEmpty())
				regexp = new ExtractionBuilder().buildExtraction(xpath, examples, ExtractionMode.COLUMN, null);

			SimpleScraperPipelineStageConfig stage = new SimpleScraperPipelineStageConfig();
			DataType.Type type = TypeResolver.resolve(field.getType());
			stage.setProperty(field.getProperty());
			if (type != null)
				stage.setType(type);
			stage.setFormat(field.getFormat());
			stage.setRegexp(regexp);
			stage.setRegexpReplacement(field.getRegexpReplacement());
			stage.setXpaths(Collections.singletonList(attributeOf(xpath, stage.getType())));
			if (field.getXpathType() != null)
				stage.setXpathType(field.getXpathType());
			stage.setRequired(field.isRequired());
			stage.setDefaultValue(field.getDefaultValue());
			stage.setLocale(uc.getLocale());
			List<String> lazyImageXPaths = new ArrayList<String>();
			// The lazy-image XPaths of all examples are flattened into one list; an empty list is
			// not set.
			for (List<String> l : WebQueryHelper.collectLazyImageXPaths(examples))
				lazyImageXPaths.addAll(l);
			if (!lazyImageXPaths.isEmpty())
				stage.setLazyImageXPaths(lazyImageXPaths);
			stages.add(new Scraper.PipelineStageConfig().setType(Scraper.StageType.SIMPLE).setConfiguration(json.convert(stage, Map.class)));
		}
		// Null rather than an empty list when every field was skipped.
		return stages.isEmpty() ? null : stages;
	}

	/** Links are read from the href of the link, images from the src of the image. */
	private static String attributeOf(String xpath, DataType.Type type) {
		// An XPath that already ends in an attribute, such as "./td[1]/@title", is kept. For URL
		// fields "./td[2]" becomes "./td[2]/ancestor-or-self::a[1]/@href"; for image fields it
		// becomes "./td[2]/descendant-or-self::img[1]/@src".
		if (xpath.matches(".*/@[\\w:-]+$"))
			return xpath;
		if (type == DataType.Type.URL)
			return xpath + "/ancestor-or-self::a[1]/@href";
		if (type == DataType.Type.IMAGE)
			return xpath + "/descendant-or-self::img[1]/@src";
		return xpath;
	}
}
