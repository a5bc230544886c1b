/*
 * Turns a page's parsed DOM into a Page of extracted results for one compiled scraper. getPage is
 * the entry point. It returns an empty Page when there is no DOM, no usable URL or an empty result
 * pipeline. Otherwise it calls makePage, which runs the DOM result extractor and then rewrites
 * result URLs against the page URL. Every result gets a title from the DOM and the parameter's
 * URL, and is stored in a small cache keyed by the full ParseParameter.
 */
package com.syvifen.builder.api.builder;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Pipeline;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.ScraperInput;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import budget.CpuBudget;
import app.scraper.DomResultExtractor;
import app.scraper.ResultUrlRewriter;
import lombok.SneakyThrows;
import xpath.XPathEvaluator;

import org.w3c.dom.Document;

/**
 * The XPath helper, URL rewriter and page cache are instance fields, so results cached by one
 * Parser are not seen by another.
 */
public class Parser {

    /**
     * Value bundle used as the cache key in getPage; equals and hashCode cover all six fields, so
     * two keys match only when every field matches.
     */
    static final class ParseParameter {

        final UUID connectorGuid;

        final UUID connectorVersionGuid;

        /**
         * Counted from 1 by the regression checker; getPage passes one less than this to makePage
         * as the offset.
         */
        final int pageNumber;

        final String pageUrl;

        final Document dom;

        final WebQueryConfiguration configuration;

        @ConstructorProperties({"connectorGuid", "connectorVersionGuid", "pageNumber", "pageUrl", "dom", "configuration" })
        public ParseParameter(UUID connectorGuid, UUID connectorVersionGuid, int pageNumber, String pageUrl, Document dom,
                              WebQueryConfiguration configuration) {
            this.connectorGuid = connectorGuid;
            this.connectorVersionGuid = connectorVersionGuid;
            this.pageNumber = pageNumber;
            this.pageUrl = pageUrl;
            this.dom = dom;
            this.configuration = configuration;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ParseParameter)) {
                return false;
            }
            ParseParameter other = (ParseParameter) o;
            // Each reference field is compared null-safely: two nulls match, a null and a non-null
            // do not, and otherwise equals decides.
            if (connectorGuid == null ? other.connectorGuid != null : !connectorGuid.equals(other.connectorGuid)) {
                return false;
            }
            if (connectorVersionGuid == null ? other.connectorVersionGuid != null
                    : !connectorVersionGuid.equals(other.connectorVersionGuid)) {
                return false;
            }
            if (pageNumber != other.pageNumber) {
                return false;
            }
            if (pageUrl == null ? other.pageUrl != null : !pageUrl.equals(other.pageUrl)) {
                return false;
            }
            if (dom == null ? other.dom != null : !dom.equals(other.dom)) {
                return false;
            }
            if (configuration == null ? other.configuration != null : !configuration.equals(other.configuration)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // 31-multiplier fold over the same fields equals uses, with null counting as 0; e.g.
            // all references null and pageNumber 2 gives (961*31+2)*961 = 28631073.
            int result = 1;
            result = result * 31 + (connectorGuid == null ? 0 : connectorGuid.hashCode());
            result = result * 31 + (connectorVersionGuid == null ? 0 : connectorVersionGuid.hashCode());
            result = result * 31 + pageNumber;
            result = result * 31 + (pageUrl == null ? 0 : pageUrl.hashCode());
            result = result * 31 + (dom == null ? 0 : dom.hashCode());
            result = result * 31 + (configuration == null ? 0 : configuration.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "Parser.ParseParameter(connectorGuid=" + connectorGuid + ", connectorVersionGuid=" + connectorVersionGuid
                    + ", pageNumber=" + pageNumber + ", pageUrl=" + pageUrl + ", dom=" + dom + ", configuration="
                    + configuration + ")";
        }
    }

    private final XPathEvaluator xpathHelper = new XPathEvaluator();
    private final ResultUrlRewriter urlRewriter = new ResultUrlRewriter();

    /**
     * Guava cache bounded to 10 entries; entries beyond that size are evicted.
     */
    private final Cache<ParseParameter, Page> pageCache = CacheBuilder.newBuilder()
            .maximumSize(10).build();

    /**
     * Runs the extractor over doc with startingUrl as base URL. It then applies URL rewriting,
     * post-back data, cookies, page URL and source from a MakePageParameter built around the
     * extracted page. Throws MalformedURLException when startingUrl is not a valid URL; getPage
     * turns PageError into an error page.
     */
    public Page makePage(UUID connectorGuid,
                         UUID connectorVersionGuid,
                         CompiledScraper scraper,
                         final String startingUrl,
                         final String requestUrl,
                         final Document doc,
                         int pageNumber, Collection<String> urlProperties,
                         Scraper.QueryType queryType) throws MalformedURLException, Page.PageError {
        URL url = new URL(startingUrl);
        ScraperInput input = new ScraperInput();
        input.setBaseURL(url);
        // Caps extraction at 10000 results and uses the page number as the result offset.
        input.setMaxResults(10000);
        input.setOffset(pageNumber);

        // The extractor takes a list of scrapers; here it always holds just the given scraper.
        final List<CompiledScraper> compiledScrapers = Arrays.asList(scraper);
        final DomResultExtractor extractor = new DomResultExtractor();

        Page page = extractor.extract(compiledScrapers, doc, input, false,
                false, queryType,
                CpuBudget.DEFAULT);
        page.setConnectorGuid(connectorGuid);
        page.setConnectorVersionGuid(connectorVersionGuid);

        ResultUrlRewriter.MakePageParameter request = new ResultUrlRewriter.MakePageParameter(urlProperties, url, startingUrl, null, null,
                page, false, requestUrl, false);
        if (request.page == null) {
            return null;
        }

        // Rewrite the result URLs relative to the page URL
        Page result = request.page;
        urlRewriter.rewriteResults(request.urlProperties, request.pageUrl, request.request, result);
        if (urlRewriter.postBackFound) {
            result.setPageUrlPostData(request.aspFormData);
        }
        result.setCookies(request.cookies);
        // The request is built with privileged false, so the page URL and source from the request
        // always replace those set by the extractor here.
        if (!request.privileged) {
            result.setPageUrl(request.request);
            result.setSource(request.source);
        }
        return result;
    }

    /**
     * Package-private entry used by the regression checker. PageError becomes an error Page. Any
     * other exception, such as MalformedURLException for an invalid page URL, is rethrown wrapped
     * in RuntimeException.
     */
    final Page getPage(final ParseParameter parm, CompiledScraper scraper, final Scraper.QueryType queryType) {
        final String pageUrl = parm.pageUrl;
        final Document dom = parm.dom;
        Pipeline outputPipeline = scraper.getResultPipeline();
        Page pageResult = null;

        pageResult = pageCache.getIfPresent(parm);

        try {
            // Any of these cases gives a blank Page and skips extraction: no DOM; a null, empty or
            // about:blank URL; or a missing or empty result pipeline.
            if ( dom == null ||
                    pageUrl == null || pageUrl.isEmpty() || pageUrl.equals("about:blank") ||
                    outputPipeline == null || outputPipeline.length() == 0 ) {

                pageResult  = new Page();
            } else {
                // Passing pageNumber - 1 turns the caller's page 1 into offset 0; requestUrl is
                // null on this path.
                pageResult = makePage(parm.connectorGuid, parm.connectorVersionGuid, scraper, pageUrl, null, dom, parm.pageNumber - 1, parm.configuration.getUrlProperties(),
                        queryType);
            }
        } catch (Page.PageError er) {
            pageResult = er.toPage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }finally {
            if (pageResult != null){
                applyTitle(pageResult, dom, xpathHelper);

                pageResult.setPageUrl(pageUrl);
            }
        }

        // Stores the result under the full parameter set, including the DOM and configuration.
        pageCache.put(parm, pageResult);

        return pageResult;
    }

    /*
     * Set page title based on <title> tag
     */
    @SneakyThrows
    private static void applyTitle(Page pageResult, Document dom, XPathEvaluator xpathHelper) {
        // @SneakyThrows on this method lets checked exceptions from compiling or evaluating the
        // XPath pass through without a throws clause; without a DOM the title is the placeholder
        // "No title".
        if (dom == null) {
            pageResult.setTitle("No title");
            return;
        }

        // Find title
        pageResult.setTitle(XPathEvaluator.evaluateString(xpathHelper.compile("//title[1]"), dom));

        // A null or whitespace-only title also becomes "No title"; any other title is stored
        // trimmed, e.g. "  Results " becomes "Results".
        if ( pageResult.getTitle() == null || pageResult.getTitle().trim().isEmpty() ) {
            pageResult.setTitle("No title");
        } else {
            pageResult.setTitle(pageResult.getTitle().trim());
        }
    }
}
