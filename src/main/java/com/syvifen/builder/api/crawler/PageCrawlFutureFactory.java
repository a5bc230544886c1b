/*
 * Turns each crawl target into a ListenableFuture of a Page, in one of two ways chosen by the
 * crawler config. A local crawl parses the HTML response it is given and runs the compiled scraper
 * over it. A remote crawl ignores that response and asks the data API for the stored page. The
 * remote path sends the cookie manager's cookies, which refreshCrawlCookies copies from the
 * browser through PageCrawlFutureFactory$1; the constructor runs that copy once, and callers can
 * run it again. Failures are returned as failed futures.
 */
package com.syvifen.builder.api.crawler;

import parsing.DocumentParser;

import parsing.HeaderPair;

import encoding.UrlEncoder;

import app.crawl.CrawlTarget;

import app.browser.BrowserWindow;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.syvifen.builder.api.builder.Parser;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.alnotix.glade.downloader.data.ResponseSupplier;

import app.crawl.PageDownloader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import json.JsonMapper;

import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import table.normalizer.TableNormalizerXMLFilter;

public class PageCrawlFutureFactory
{
    private CompiledScraper compiledScraper;
    /**
     * Package-private so that PageCrawlFutureFactory$1 can quote the API URL and parse the cookie
     * JSON with it.
     */
    JsonMapper mapper = new JsonMapper();
    private PageDownloader downloader;
    private List<String> extraParams;
    private CrawlerConfig config;
    /**
     * Shared with PageCrawlFutureFactory$1, which writes the AUTH cookie into its store, and with
     * each remote Request, which is given it.
     */
    final CookieManager cookieManager;
    private Browser browser;

    PageCrawlFutureFactory(CrawlerConfig config, List<String> extraParams, PageDownloader downloader, Browser browser, CompiledScraper compiledScraper)
    {
        this.config = config;
        this.extraParams = extraParams;
        this.downloader = downloader;
        this.compiledScraper = compiledScraper;
        this.cookieManager = new CookieManager();
        this.browser = browser;
        this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // Runs after browser is assigned, since the refresh reaches the UI thread through the
        // browser's display.
        refreshCrawlCookies();
    }

    public void refreshCrawlCookies() {
        // syncExec blocks the calling thread until the runnable has finished on the display
        // thread.
        browser.getDisplay().syncExec(new PageCrawlFutureFactory$1(this));
    }

    public ListenableFuture<Page> crawlPage(final CrawlTarget target, Response response)
    {
        try
        {
            return config.isLocal()
                ? parseResponse(target, response, extraParams)
                : fetchPage(target);
        }
        catch(Exception e)
        {
            // Exceptions from fetchPage, such as a malformed API URL thrown through @SneakyThrows,
            // end up here as a failed future instead of propagating.
            return Futures.immediateFailedFuture(e);
        }
    }

    @SneakyThrows
    private ListenableFuture<Page> fetchPage(CrawlTarget target)
    {
        try {
            URL dataApiUrl = new URL(BrowserWindow.getInstance().apiUrl);
            URL targetDataReq = new URL(dataApiUrl, "/store/data/" + config.getConnectorGuid() + "/_query?input/webpage/url=" + UrlEncoder.encode(target.url));
            Request req = new Request(targetDataReq);
            req.setCookieManager(this.cookieManager);
            // transform with an AsyncFunction yields the page future itself rather than a future
            // of a future.
            return Futures.transform(downloader.sendRequest(req),
                new AsyncFunction<Response, Page>()
                {
                    private ListenableFuture<Page> load(Response response) throws Exception
                    {
                        ResponseSupplier supplier = response.supplier();
                        try
                        {
                            // A 401 or 403 fails the future with RemotePageAuthException without
                            // reading the body, and the finally block still closes the supplier.
                            if(response.getStatus() == 401  || response.getStatus() == 403) {
                                return Futures.immediateFailedFuture(new RemotePageAuthException());
                            }
                            Page page = BrowserWindow.getSerializer()
                                .deserialize(supplier.get(), Page.class);

                            return Futures.immediateFuture(page);
                        }
                        finally
                        {
                            if(supplier != null)
                                supplier.close();
                        }
                    }

                    @Override
                    public ListenableFuture<Page> apply(Response response) throws Exception
                    {
                        return load(response);
                    }
                }
            );
        } catch (MalformedURLException e) {
            throw e;
        }
    }


    private ListenableFuture<Page> parseResponse(final CrawlTarget target, Response response, Collection<String> extraParams)
    {
        try
        {
            InputStream inputStream = response.supplier().get();
            Charset charset = DocumentParser.detectCharset(response.supplier(),
                Lists.transform(response.getHeader(), new Function<HeaderEntry, HeaderPair>()
                {
                    @Override
                    public HeaderPair apply(HeaderEntry entry)
                    {
                        return new HeaderPair(entry.getKey(), entry.getValue());
                    }
                }));

            Document xmlDocument = DocumentParser.parse(new InputSource(new InputStreamReader(inputStream, charset)), true, new TableNormalizerXMLFilter());
            Page page = new Parser().makePage(config.getConnectorGuid(),
                null,
                this.compiledScraper,
                target.url,
                null,
                xmlDocument,
                0,
                extraParams,
                Scraper.QueryType.HTML);
            return Futures.immediateFuture(page);
        }
        catch(Throwable e)
        {
            // Throwable, not only Exception, is caught so that errors from parsing or scraping
            // also come back as a failed future.
            return Futures.immediateFailedFuture(e);
        }
    }
}
