package app.scraper;

import budget.CpuBudget;
import budget.CpuLimitException;

import regex.CancellationToken;

import xpath.XPathEvaluator;

import dom.NodeSerializer;

import pipeline.PipelineStopException;

import regex.RegexEscaper;

import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Pipeline;
import com.syvifen.scraper.data.PipelineStage;
import com.syvifen.scraper.data.PipelineStageData;
import com.syvifen.scraper.data.Scraper.QueryType;
import com.syvifen.scraper.data.ScraperInput;
import com.syvifen.scraper.data.ScraperPipelineData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.xpath.XPathExpression;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xml.highlight.MatchFinder;
import xml.highlight.XPathResultBoxer;

public class DomResultExtractor {

	private static final Logger log = LoggerFactory.getLogger(DomResultExtractor.class);

	/**
	 * See if we got something with the provided scraper, and convert it into a page
	 * 
	 * @return True if we got some results, or if an error was recorded on the page
	 */
	private boolean extractNodes(Page page, CompiledScraper scraper, Document doc, ScraperInput input, QueryType qt, CpuBudget budget) {
		// A null or empty selection means this scraper found nothing.
		NodeList nl = selectNodes(doc, scraper, input.getMaxResults(), budget);

		if (nl == null) {
			return false;
		}

		int sz = nl.getLength();

		if (sz == 0)
			return false;

		// Number of leading nodes to skip, only used when there is no result regexp
		int skip = 0;
		// With a result regexp, selectNodes already passes ignoreFirst to highlightNodes, so
		// skipping here as well would drop rows twice.
		if (scraper.getResultRegexp() == null) {
			skip = scraper.getIgnoreFirst();
		}

		// We might have a zero result set
		if (skip >= sz)
			return false;

		int rc = 0;

		// Prepare the PipelineStageData List for passing to the runPipeline function
		final List<PipelineStageData> pipelineStageDataList = new ArrayList<PipelineStageData>(scraper.getResultPipeline().length());
		// Filled with one null per stage so stages can store their data by index. The same list is
		// shared by every node in the loop.
		for (int i = 0; i < scraper.getResultPipeline().length(); i++) {
			pipelineStageDataList.add(null);
		}

		for (int i = skip; i < sz; i++) {
			Node n = nl.item(i);

			try {
				// rc is the next row index. It only advances when a node produced a non-default
				// row.
				rc = extractNode(scraper, doc, input, page, rc, n, qt, budget, pipelineStageDataList);
			} catch (CpuLimitException cpue) {
				// stop looping, we've used too much CPU
				new Page.PageError(Page.ErrorType.TooMuchCpuRequiredException).updatePage(page);
				// Returns true so the caller treats the recorded error as a result and does not
				// try other pipelines.
				return true;
			} catch (Exception e) {
				log.error("Error in pipeline", e);
				new Page.PageError(Page.ErrorType.UnexpectedErrorException).updatePage(page);
				// stop looping, we've crashed the pipeline
				return true;
			}

			// check CPU usage every iteration
			if(!budget.isWithinLimit()) {
				new Page.PageError(Page.ErrorType.TooMuchCpuRequiredException).updatePage(page);
				return true;
			}

			// Stops once maxResults rows exist. Nodes after that are never run through the
			// pipeline.
			if (rc >= input.getMaxResults())
				break;
		}

		return rc > 0;
	}

	/**
	 * Selects the result nodes of a scraper, using the result regexp when the scraper has one.
	 * 
	 * @param scraper to use to select nodes
	 * @param doc document to select nodes from
	 * @param maxResults max number of nodes to select when a result regexp is used
	 * @param budget CPU budget for the regexp matching
	 * @return A set of DOM nodes
	 */
	public static NodeList selectNodes(Document doc, CompiledScraper scraper, int maxResults, CpuBudget budget) {
		if (scraper.getResultRegexp() == null)
			return xpathEvaluator.selectNodes(doc, scraper.getResultXPaths());

		return new XPathResultBoxer()
			.highlightNodes(doc, scraper.getResultXPaths(), scraper.getResultRegexp(), scraper.getIgnoreFirst(), maxResults, CancellationToken.fromBudget(budget));
	}

	/**
	 * This function takes a {@link CompiledScraper} and a DOM node, then runs the scraper's result pipeline to produce
	 * a new row for the page's result set list. That row is then inserted into the result page.
	 * 
	 * @param scraper
	 *            The {@value scraper} is the scraper that will be used to make the result
	 * @param doc
	 *            This parameter supplies the root {@link Document} to base the XPaths off
	 * @param page
	 *            The {@link Page} that will receive any results produced via the scraper
	 * @param currentRow
	 *            Current row, if some rows already produced and we are adding more.
	 * @param n
	 *            Current node being processed---This is produced by the XPath and our own regular expression filter
	 * @return New rowIndex for next loop
	 */
	private int extractNode(CompiledScraper scraper, Document doc, ScraperInput input, Page page, int currentRow, Node n,
			QueryType qt, CpuBudget budget, final List<PipelineStageData> pipelineStageDataList) {

		if (log.isTraceEnabled()) {
			log.trace("Pipeline operating on offset: " + input.getOffset());
			log.trace(nodeSerializer.describe(n));
		}

		ScraperPipelineData res = new ScraperPipelineData(scraper, n, doc, qt, input.getBaseURL(), pipelineStageDataList);
		try {
			res = runPipeline(scraper.getResultPipeline(), res, budget);
		}
		catch (PipelineStopException ex) {
			log.info("Pipeline explicitly stopped");
			// A stopped pipeline skips this node without using up a row index.
			return currentRow;
		}

		Map<String, Object> resMap = res.getResult();

		List<Map<String, Object>> dataSet = null;
		// Scrapers without a result set id write to page results. The others write to page data,
		// under their id.
		boolean createMode = scraper.getResultSetId() == null;
		if (createMode) {
			if (page.getResults() == null)
				page.setResults(new ArrayList<Map<String, Object>>());

			dataSet = page.getResults();
		} else {
			if (page.getData() == null)
				page.setData(new HashMap<String, Object>());

			if (!page.getData().containsKey(scraper.getResultSetId()))
				page.getData().put(scraper.getResultSetId(), new ArrayList<Map<String, Object>>());

			dataSet = (List<Map<String, Object>>) page.getData().get(scraper.getResultSetId());
		}

		if (resMap != null && res.isNonDefaultValueFound()) {
			// An earlier scraper may already have created the row at this index, so fields are
			// merged into that row instead of adding a new one.
			if(currentRow < dataSet.size()){
				dataSet.get(currentRow).putAll(resMap);
			} else {
				dataSet.add(resMap);
			}

			return currentRow+1;
		} else {
			log.info("Discarding singular (DOM) row at Offset: " + input.getOffset());
			return currentRow;
		}
	}

	/**
	 * Grabs just one result from the whole page using the scraper's single result pipeline.
	 * 
	 * @param page
	 *            page to extract into
	 * @param scraper
	 *            - Scraper that has the extractor for the single result
	 * @param doc
	 *            document to query against
	 * @return True if we got some results, or if the CPU limit was hit
	 */
	private boolean extractSingleResult(Page page, CompiledScraper scraper, Document doc, ScraperInput input, QueryType qt, CpuBudget budget) {
		// The whole document serves as both the context node and the root. The stage list is
		// padded with nulls, as in extractNodes.
		ScraperPipelineData res = new ScraperPipelineData(scraper, doc, doc, qt, input.getBaseURL(), new ArrayList<PipelineStageData>(scraper.getSingleResultPipeline().length()));
		for (int i = 0; i < scraper.getSingleResultPipeline().length(); i++ ) {
			res.getPipelineStageDataList().add(null);
		}
		try {
			res = runPipeline(scraper.getSingleResultPipeline(), res, budget);
		} catch (CpuLimitException cpue) {
			// stop looping, we've used too much CPU
			new Page.PageError(Page.ErrorType.TooMuchCpuRequiredException).updatePage(page);
			// A CPU overrun counts as found, so the multiple pipeline is not tried after it.
			return true;
		} catch (PipelineStopException ex) {
			// No issue
			return false;
		} catch (Exception e) {
			log.error("Exception", e);
			return false;
		}

		Map<String, Object> resMap = res.getResult();

		if (resMap != null && res.isNonDefaultValueFound()) {
			// Replaces any existing results with this single row, and sets the total to 1.
			page.setResults(Collections.singletonList(resMap));
			page.setTotalResults(1L);
			return true;
		} else {
			return false;
		}
	}

	private static <K> K runPipeline(Pipeline<K> pipeline, K data, CpuBudget cpuBudget) {
		for (int i = 0; i < pipeline.getStages().size(); i++) {
			data = pipeline.getStages().get(i).process(i, data, cpuBudget);
		}

		// The budget is checked only after every stage has run, so one slow stage can overrun
		// before this throws.
		if(!cpuBudget.isWithinLimit()) {
			throw new CpuLimitException();
		}

		return data;
	}

	public Page extract(List<CompiledScraper> scrapers, Document doc, ScraperInput input, boolean endedPermanently, boolean failIfNoMatchingZeroResultString, QueryType qt, CpuBudget budget) {
		if (log.isTraceEnabled()) {
			log.trace(nodeSerializer.serialize(doc));
		}

		long startTime = System.currentTimeMillis();
		
		try {
			Page page = new Page();
			page.setOffset(input.getOffset());
			CompiledScraper singularScraper = null;
			// Only the first scraper without a result set id handles zero-result text and error
			// checks.
			for (CompiledScraper scraper : scrapers) {
				// Searches for the first non-child scraper, we get a collection of them, but
				// only 1 scraper has true ownership of zero results and download errors
				if (scraper.getResultSetId() == null) {
					singularScraper = scraper;
					break;
				}
			}

			// With checkNoResults false, this returns true only when a no-results node was found
			// (and, with a no-results regexp, its text matched).
			// Error xpaths that match throw a PageError instead.
			if (checkNoResultsAndErrors(false, singularScraper, doc, failIfNoMatchingZeroResultString, budget, endedPermanently)) {
				page.setResults(Collections.<Map<String, Object>> emptyList());
				return page;
			}

			for (CompiledScraper scraper : scrapers) {
				boolean foundAnything = false;

				boolean singleAllowed = scraper.getSingleResultPipeline() != null;
				boolean multipleAllowed = scraper.getResultPipeline() != null;

				// When trySingleFirst is set, the single pipeline runs first and the multiple one
				// is the fallback. Otherwise the order is reversed.
				if (singleAllowed && input.isTrySingleFirst()) {
					// Try grabbing the single result first
					foundAnything = extractSingleResult(page, scraper, doc, input, qt, budget);

					if (!foundAnything && multipleAllowed) {
						foundAnything = extractNodes(page, scraper, doc, input, qt, budget);
					}
				} else {
					// Try multiple first, then the single result if the multiple pipeline found nothing.
					if (multipleAllowed) {
						foundAnything = extractNodes(page, scraper, doc, input, qt, budget);
					}

					if (!foundAnything && singleAllowed) {
						foundAnything = extractSingleResult(page, scraper, doc, input, qt, budget);
					}
				}

				if (scraper.getResultSetId() == null) {
					// For set-0 we have to ensure that we have a zero set if we found nothing in the other dataset scrapers.
					singularScraper = scraper;
					// Ensures the main set is an empty list rather than null once the main scraper
					// has run.
					if (page.getResults() == null)
						page.setResults(Collections.<Map<String, Object>> emptyList());

					extractTotalResults(scraper, doc, page, budget);
				}
			}

			// Each of results and data adds 1 when it is non-empty. The sum is 0 only when neither
			// produced anything.
			int results = (page.getResults() != null && page.getResults().size() > 0) ? 1 : 0;
			int other = (page.getData() != null && page.getData().size() > 0) ? 1 : 0;

			if (results + other == 0) {
				// nothing found, so check for the no-results text and errors
				log.trace("No results found for extractor, trying no-results scraper.");
				// Second pass with checkNoResults true. It can now throw when zero-result text is
				// required but missing.
				checkNoResultsAndErrors(true, singularScraper, doc, failIfNoMatchingZeroResultString, budget, endedPermanently);
			}

			log.debug("Extracting results from DOM took " + (System.currentTimeMillis() - startTime) + "ms");

			return page;
		}
		catch (RuntimeException ex) {
			log.trace("ICS DomResultExtractor was interrupted.", ex);
			throw ex;
		}
		finally {
			long timeTaken = System.currentTimeMillis() - startTime;

			log.debug("Creating results from DOM took " + timeTaken + "ms");
		}
	}

	private static final RegexEscaper nonNumericReplacer = new RegexEscaper("[^\\d\\.]");
	
	/**
	 * Example: "1,234" fails the first parse, is stripped to "1234", and gives 1234. "12.5" keeps
	 * its dot, fails again, and gives 0, as does any unparsable text.
	 */
	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			// strip everything that is not a digit or a dot and try again
			try {
				String replaced = nonNumericReplacer.withReplacement("").apply(s);
				return Long.parseLong(replaced.trim());
			} catch (Exception ex) {
				return 0;
			}
		}
	}

	private void extractTotalResults(CompiledScraper scraper, Document doc, Page page, CpuBudget budget) {
		// A total already set, for example by a single result, is kept.
		if (page.getTotalResults() != null)
			return;

		if (scraper.getTotalResultsXPaths() == null || scraper.getTotalResultsXPaths().size() == 0)
			return;

		Long highest = null;
		// The total is never reported as lower than the number of rows already extracted.
		int resultSetSize = page.getResults() == null ? 0 : page.getResults().size();

		for (XPathExpression tr : scraper.getTotalResultsXPaths()) {
			Node na = xpathEvaluator.selectNode(tr, doc);

			if (na == null)
				continue;

			if (log.isTraceEnabled()) {
				log.trace(nodeSerializer.serialize(na));
			}

			String str = null;

			// Before version 2, only the node's direct text children are read. Text inside nested
			// elements is ignored.
			if (scraper.getVersion() < 2) {
				StringBuilder text = new StringBuilder();
				NodeList nl = na.getChildNodes();

				for (int i = 0; i < nl.getLength(); i++) {
					Node ch = nl.item(i);

					if (ch.getNodeType() == Node.TEXT_NODE)
						text.append(ch.getTextContent());
				}

				str = text.toString().trim();
			} else
				str = nodeSerializer.getText(na, false);

			if (scraper.getTotalResultsRegularExpression() == null) {
				Long l = parseLong(str);
				if (highest == null)
					highest = Math.max(l, resultSetSize);
				else
					highest = Math.max(l, highest);
			} else {
				Matcher m = scraper.getTotalResultsRegularExpression().matcher(str, CancellationToken.fromBudget(budget));
				while (m.find()) {
					String number;
					// Uses the first capture group when the regexp has one, otherwise the whole
					// match. Every match is considered and the highest value wins.
					if (m.groupCount() > 0)
						number = m.group(1);
					else
						number = m.group();

					Long parsed = parseLong(number);

					if (highest == null)
						highest = Math.max(parsed, resultSetSize);
					else
						highest = Math.max(parsed, highest);
				}
			}
		}

		// Stays null when no total xpath selected a node.
		page.setTotalResults(highest);
	}

	@SneakyThrows
	private boolean checkNoResultsAndErrors(boolean checkNoResults, CompiledScraper singleScraper, Document doc, boolean failIfNoMatchingZeroResultString, CpuBudget budget, boolean endedPermanently) {
		// Without an owning scraper there is nothing to check.
		if (singleScraper == null)
			return false;

		boolean zeroResultTextMissing = false;

		if (singleScraper.getNoResultsXPaths() != null) {
			for (XPathExpression nr : singleScraper.getNoResultsXPaths()) {
				Node nrn = xpathEvaluator.selectNode(nr, doc);

				if (nrn == null)
					continue;

				if (singleScraper.getNoResultsRegExp() == null) {
					return true;
				} else {
					String xml = nodeSerializer.getText(nrn, false);
					Matcher m = singleScraper.getNoResultsRegExp().matcher(xml, CancellationToken.fromBudget(budget));

					if (m.find()) {
						return true;
					}
				}
			}

			// the zero result text was configured but not found
			zeroResultTextMissing = checkNoResults;
		}

		if (singleScraper.getErrorXPaths() != null) {
			for (XPathExpression ep : singleScraper.getErrorXPaths()) {
				String ex = null;

				// Without an error regexp, any non-null string from the xpath is treated as an
				// error message.
				if (singleScraper.getErrorRegexp() == null) {
					ex = xpathEvaluator.selectString(ep, doc);
				} else {
					Node nrn = xpathEvaluator.selectNode(ep, doc);

					if (nrn == null)
						continue;

					String xml = nodeSerializer.getText(nrn, false);
					List<String> matches = MatchFinder.findAllMatches(xml, singleScraper.getErrorRegexp(), null, budget, true);
					if (matches != null && matches.size() != 0)
						ex = matches.get(0);
				}

				if (ex != null) {
					// Aborts extraction. The matched text becomes the page error message.
					throw new Page.PageError(Page.ErrorType.SearchException, nodeSerializer.toPlainText(ex));
				}
			}
		}

		if (zeroResultTextMissing) {
			// A missing zero-result text only throws when the caller asks for it. endedPermanently
			// chooses the message.
			if (failIfNoMatchingZeroResultString) {
				if (endedPermanently)
					throw new Page.PageError(Page.ErrorType.SearchException, "Playback errors were detected and Zero result text not found.");
				else
					throw new Page.PageError(Page.ErrorType.SearchException, "Zero result text not found.");
			}
		}

		// Reaching here always means no zero-result text matched.
		return false;
	}

	private static final XPathEvaluator xpathEvaluator = new XPathEvaluator();

	/**
	 * Use for all node-to-XML and node-to-text conversions
	 */
	private static final NodeSerializer nodeSerializer = new NodeSerializer();
}
