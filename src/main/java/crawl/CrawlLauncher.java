/*
 * Runs a crawl from the command line. run parses the -crawl file into crawler and auth settings,
 * validates them, builds an HttpPageDownloader and calls crawl. crawl starts the Crawler and
 * blocks on a latch that onFinished, or an auth failure in convert, releases. For each downloaded
 * page the Crawler calls submitResponse, which asks the data API to extract rows. convert then
 * writes those rows to the output file under a lock, and upload posts the page to the target. The
 * status field carries the exit code from those callbacks back to crawl.
 */
package crawl;

import app.crawl.CrawlConfig;
import app.crawl.CrawlStatus;
import app.crawl.CrawlTarget;
import app.crawl.Crawler;
import app.crawl.PageDownloader;
import app.crawl.ResponseHandler;

import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.api.crawler.CrawlLogListener;
import com.syvifen.builder.api.crawler.CrawlStatsListener;
import com.syvifen.builder.api.crawler.data.Stats;
import com.syvifen.builder.bootstrap.utils.FileUtils;
import com.syvifen.builder.commandline.data.AuthConfig;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.WebQueryConfiguration;

import concurrent.HttpPageDownloader;

import converter.CrawlConfigConverter;

import csv.CsvWriter;

import encoding.UrlEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import json.JsonMapper;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command-line crawl: {@code -crawl <config file>}. The file is what crawler.export writes,
 * plus {@code target} (where each page is posted, optional) and the {@code apiKey}/{@code userGuid}
 * of AuthConfig; pages are extracted by the data API ({@code browser.api.url}) as in the builder's
 * remote crawl. Exit status: 0 crawl finished, 1 bad command line or configuration, 2 crawl
 * failed, 3 the data API refused the credentials (the store in dbDir is kept for a resumed crawl).
 */
public class CrawlLauncher implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CrawlLauncher.class);

    /**
     * Exit codes returned by run, which launch hands to System.exit.
     */
    static final int OK = 0;
    static final int BAD_CONFIG = 1;
    static final int FAILED = 2;
    static final int AUTH_FAILED = 3;

    /**
     * One mapper, used by every thread here, reads the configuration, parses API results and
     * writes output.
     */
    private static final JsonMapper serializer = new JsonMapper();

    private final CliCrawlerConfig config;
    private final AuthConfig auth;
    private final URL apiUrl;
    private final PageDownloader downloader;
    private final Stats stats = new Stats();
    /**
     * Released once, by the crawler's onFinished or by convert on refused credentials; crawl waits
     * on it.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Guards outputWriter, outputStream, schema and csvWriter. convert reaches them from download
     * threads, and crawl closes them at the end.
     */
    private final Object lock = new Object();
    private Crawler crawler;
    /**
     * Volatile because convert may set it on a download thread, and crawl reads it on the crawl
     * thread after the latch opens.
     */
    private volatile int status = OK;
    private OutputStream outputStream;
    private Writer outputWriter;
    private CsvWriter csvWriter;
    private ConnectorVersion.Schema schema;

    CrawlLauncher(CliCrawlerConfig config, AuthConfig auth, URL apiUrl, PageDownloader downloader) {
        this.config = config;
        this.auth = auth;
        this.apiUrl = apiUrl;
        this.downloader = downloader;
    }

    /**
     * Runs the crawl on its own thread and ends the process with its status.
     */
    public static void launch(final String[] args, final BundleContext context) {
        // Any Throwable from run maps to exit status 2, and System.exit is reached on every path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    status = CrawlLauncher.run(args, context);
                } catch (Throwable t) {
                    LOG.error("crawling error", t);
                    status = FAILED;
                }
                System.exit(status);
            }
        }, "crawl").start();
    }

    static int run(String[] args, BundleContext context) throws Exception {
        // Only the argument right after the first -crawl is used. For example, "x -crawl a.json"
        // reads a.json, while a -crawl with nothing after it is a usage error.
        int at = Lists.newArrayList(args).indexOf("-crawl");
        if (at < 0 || at + 1 >= args.length) {
            System.err.println("Usage: -crawl <crawl configuration file>");
            return BAD_CONFIG;
        }
        File file = new File(args[at + 1]);
        CliCrawlerConfig config;
        AuthConfig auth;
        try {
            config = readConfig(file);
            // The same file is parsed twice: once as the crawler configuration and once for apiKey
            // and userGuid.
            auth = serializer.fromJson(Files.toString(file, Charsets.UTF_8), AuthConfig.class);
        } catch (Exception e) {
            System.err.println("Cannot read " + file + ": " + e);
            return BAD_CONFIG;
        }
        // The bundle property takes precedence; the system property is used when there is no
        // context or the bundle gives null.
        String api = context != null ? context.getProperty("browser.api.url") : null;
        if (api == null) {
            api = System.getProperty("browser.api.url");
        }
        CrawlConfig cfg = CrawlConfigConverter.toCrawlConfig(config);
        String error = validateConfig(config, cfg, auth, api);
        if (error != null) {
            System.err.println(error);
            return BAD_CONFIG;
        }
        // The exiting executor uses daemon threads. The 60-second connect and read timeouts apply
        // only to requests with a negative timeout of their own.
        PageDownloader downloader = new HttpPageDownloader(
                MoreExecutors.listeningDecorator(MoreExecutors.getExitingExecutorService((ThreadPoolExecutor) Executors
                        .newCachedThreadPool())), 60, 60);
        return new CrawlLauncher(config, auth, new URL(api), downloader).crawl(cfg);
    }

    /**
     * Reads the configuration file and sets the fields JSON leaves out: the store directory (dbDir,
     * else a new one under the user storage directory) and the target URL.
     */
    static CliCrawlerConfig readConfig(File file) throws IOException {
        CliCrawlerConfig config = serializer.fromJson(Files.toString(file, Charsets.UTF_8), CliCrawlerConfig.class);
        // An empty dbDir counts as missing. The generated name is random and can be negative (e.g.
        // crawler--42), so each run without dbDir starts a fresh store.
        if (config.getDbDir() != null && !config.getDbDir().isEmpty()) {
            config.setDbDirFile(new File(config.getDbDir()));
        } else {
            File configDir = new File(FileUtils.getUserStorageDirectory(), "crawldb");
            config.setDbDirFile(new File(configDir, "crawler-" + new Random().nextInt()));
        }
        // A malformed target throws MalformedURLException, an IOException, which run reports as an
        // unreadable file with status 1.
        if (config.getTarget() != null && !config.getTarget().isEmpty()) {
            config.setTargetUrl(new URL(config.getTarget()));
        }
        return config;
    }

    /**
     * The checks of CrawlerApi.validateConfig, and what the data API needs here: null when valid,
     * else the problems one a line.
     */
    static String validateConfig(CliCrawlerConfig config, CrawlConfig cfg, AuthConfig auth, String api) {
        // Every problem is collected rather than stopping at the first, so one run reports them
        // all.
        List<String> errors = Lists.newArrayList();
        if (cfg.startUrls == null || cfg.startUrls.isEmpty()) {
            errors.add("No start URLs");
        } else {
            // Each bad start URL gets its own line.
            for (String startUrl : cfg.startUrls) {
                try {
                    new URL(startUrl);
                } catch (MalformedURLException e) {
                    errors.add("Bad start URL: " + startUrl);
                }
            }
        }
        if (cfg.crawlUrlRegexp == null) {
            errors.add("No crawl URL templates");
        }
        if (cfg.dataUrlRegexp == null) {
            errors.add("No data URL templates");
        }
        if (config.isLocal()) {
            errors.add("A local crawl needs the builder window");
        }
        if (config.getConnectorGuid() == null) {
            errors.add("No connectorGuid");
        }
        if (auth == null || auth.getApiKey() == null || auth.getUserGuid() == null) {
            errors.add("No apiKey and userGuid");
        }
        // A null api also lands in the catch, because new URL(null) throws MalformedURLException.
        try {
            new URL(api);
        } catch (MalformedURLException e) {
            errors.add("No data API URL (browser.api.url)");
        }
        return errors.isEmpty() ? null : Joiner.on('\n').join(errors);
    }

    int crawl(CrawlConfig cfg) throws Exception {
        // On the path through run, validateConfig has already rejected local configs, so the
        // crawler agent is chosen there.
        cfg.userAgent = config.isLocal() ? WebQueryConfiguration.LOCAL_CRAWLER_USER_AGENT
                : WebQueryConfiguration.CRAWLER_USER_AGENT;
        Writer logWriter = null;
        if (config.getLogFile() != null && !config.getLogFile().isEmpty()) {
            File logFile = new File(config.getLogFile());
            // touch makes sure the file exists; FileOutputStream then truncates it, so each run
            // starts a new log.
            Files.touch(logFile);
            logWriter = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logFile)), Charsets.UTF_8);
        }
        if (config.getOutputFile() != null && !config.getOutputFile().isEmpty()) {
            // The output file is truncated too. Both the stream and the writer are kept because
            // write puts JSON straight onto the stream and text through the writer.
            outputStream = new BufferedOutputStream(new FileOutputStream(config.getOutputFile()));
            outputWriter = new OutputStreamWriter(outputStream, Charsets.UTF_8);
        }
        // The scheduler gets one thread per allowed connection.
        ScheduledExecutorService executor = MoreExecutors.getExitingScheduledExecutorService(
                (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(cfg.maxConnections));
        try {
            crawler = new Crawler(executor, this, downloader, cfg, config.getDbDirFile(), 5);
            if (logWriter != null) {
                crawler.listeners.add(new CrawlLogListener(logWriter));
            }
            crawler.listeners.add(new CrawlStatsListener(stats));
            // onFinished is set before start, so a crawl that ends early still releases the latch.
            crawler.onFinished = new Runnable() {
                @Override
                public void run() {
                    finished.countDown();
                }
            };
            crawler.start();
            crawler.seed();
            // The wait ends when the crawler finishes or convert reports refused credentials. An
            // exception from start or seed skips the wait and gives status 2.
            finished.await();
        } catch (Exception e) {
            LOG.error("crawling error", e);
            status = FAILED;
        } finally {
            // Holding the lock makes the close wait for any write in progress. Closing the writer
            // also closes outputStream beneath it.
            synchronized (lock) {
                if (outputWriter != null) {
                    outputWriter.close();
                }
            }
            if (logWriter != null) {
                logWriter.close();
            }
        }
        // The stats were gathered by CrawlStatsListener, with row counts added in convert.
        LOG.info("Crawl ended: " + serializer.toJson(stats));
        return status;
    }

    /**
     * Has the data API extract the page, then writes the rows and posts the page to the target.
     */
    @Override
    public ListenableFuture<Boolean> submitResponse(final CrawlTarget target, Response response) {
        try {
            URL query = new URL(apiUrl, "/store/data/" + config.getConnectorGuid()
                    + "/_query?input/webpage/url=" + UrlEncoder.encode(target.url) + "&" + credentials());
            // transform without an executor runs convert on the thread that completes the API
            // request.
            ListenableFuture<Boolean> converted = Futures.transform(downloader.sendRequest(new Request(query)),
                    new AsyncFunction<Response, Boolean>() {
                        @Override
                        public ListenableFuture<Boolean> apply(Response result) throws Exception {
                            return convert(target, result);
                        }
                    });
            // Any failure of the API request or of convert, such as an HTTP error or a parse
            // error, becomes an ERROR event and a false result instead of a failed future.
            return Futures.withFallback(converted, new FutureFallback<Boolean>() {
                @Override
                public ListenableFuture<Boolean> create(Throwable t) {
                    crawler.fireEvent(target, CrawlStatus.ERROR, null, t);
                    return Futures.immediateFuture(false);
                }
            });
        } catch (Exception e) {
            crawler.fireEvent(target, CrawlStatus.ERROR, null, e);
            return Futures.immediateFuture(false);
        }
    }

    /**
     * Only the API key goes through UrlEncoder; the user GUID is inserted as it is.
     */
    private String credentials() {
        return "_user=" + auth.getUserGuid() + "&_apikey=" + UrlEncoder.encode(auth.getApiKey());
    }

    ListenableFuture<Boolean> convert(CrawlTarget target, Response result) throws Exception {
        // convert answers false here and opens the latch directly, so crawl returns status 3
        // without waiting for onFinished.
        if (result.getStatus() == 401 || result.getStatus() == 403) {
            // As the builder pauses on an auth failure, the crawl stops here and keeps its store.
            LOG.error("The data API refused the credentials (HTTP " + result.getStatus() + ")");
            status = AUTH_FAILED;
            crawler.stop(false);
            finished.countDown();
            return Futures.immediateFuture(false);
        }
        // A status other than 200 without a transport error becomes an IOException, which the
        // fallback in submitResponse reports as an ERROR event.
        if (result.getError() == null && result.getStatus() != 200) {
            throw new IOException("HTTP " + result.getStatus() + " " + result.getMessage());
        }
        Page page = serializer.deserialize(result.supplier().get(), Page.class);
        // An empty result is a conversion failure but still resolves to true. Without an error
        // type from the API, it is reported as NoDataFoundException with a fixed message.
        if (page == null || page.getResults() == null || page.getResults().isEmpty()) {
            Page.ErrorType errorType = page == null ? null : page.getErrorType();
            String errorMessage = page == null ? null : page.getError();
            if (errorType == null) {
                errorType = Page.ErrorType.NoDataFoundException;
                errorMessage = "No rows were returned";
            }
            crawler.fireEvent(target, CrawlStatus.FAILED_CONVERT, null, new Page.PageError(errorType, errorMessage));
            return Futures.immediateFuture(true);
        }
        // Rows are written before the upload, so a failed upload still leaves them in the output
        // file.
        write(page);
        stats.getRows().addAndGet(page.getResults().size());
        // With no target, a page is done once its rows are written.
        if (config.getTargetUrl() == null) {
            return Futures.immediateFuture(true);
        }
        return upload(target, page);
    }

    /**
     * CSV (header of the row keys of the first page) or JSON lines (that schema, then a page a
     * line), as the builder writes them.
     */
    private void write(Page page) throws IOException {
        synchronized (lock) {
            if (outputWriter == null) {
                return;
            }
            // The schema is fixed by the first page that has rows. Its keys, in first-seen order
            // across those rows, become the columns, and later pages do not change them.
            if (schema == null) {
                Set<String> names = new LinkedHashSet<>();
                for (Map<String, Object> row : page.getResults()) {
                    names.addAll(row.keySet());
                }
                schema = new ConnectorVersion.Schema();
                schema.setGuid(config.getConnectorGuid());
                schema.setOutputProperties(Lists.newArrayList(Lists.transform(Lists.newArrayList(names),
                        new Function<String, ConnectorVersion.IO>() {
                            @Override
                            public ConnectorVersion.IO apply(String name) {
                                return ConnectorVersion.IO.string(name);
                            }
                        })));
                if (config.getDestination() == CrawlerConfig.Destination.CSV) {
                    csvWriter = new CsvWriter(outputWriter, schema);
                    csvWriter.writeHeader();
                } else {
                    // Flushing first keeps earlier text ahead of the JSON written straight to the
                    // stream, and the newline after it ends that line.
                    outputWriter.flush();
                    serializer.writeJson(schema, outputStream);
                    outputWriter.append('\n');
                }
            }
            if (csvWriter != null) {
                csvWriter.write(false, new Page[] {page});
            } else {
                outputWriter.flush();
                serializer.writeJson(page, outputStream);
                outputWriter.append('\n');
            }
            outputWriter.flush();
        }
    }

    private ListenableFuture<Boolean> upload(final CrawlTarget target, Page page) throws Exception {
        String url = config.getTargetUrl().toExternalForm();
        Request post = Request.newPostRequest(url + (url.contains("?") ? "&" : "?") + credentials());
        post.setHeaders(Lists.newArrayList(new com.alnotix.glade.downloader.data.HeaderEntry("Content-Type",
                "application/json; charset=UTF-8")));
        post.setData(serializer.toJson(page));
        return Futures.transform(downloader.sendRequest(post), new Function<Response, Boolean>() {
            @Override
            public Boolean apply(Response response) {
                // Any 2xx counts as uploaded. The result is true either way, with the outcome
                // reported only through the event.
                if (response.getError() == null && response.getStatus() / 100 == 2) {
                    crawler.fireEvent(target, CrawlStatus.UPLOADED, null, null);
                } else {
                    crawler.fireEvent(target, CrawlStatus.UPLOAD_FAILED, null, response.getError() != null
                            ? response.getError()
                            : new IOException("HTTP " + response.getStatus() + " " + response.getMessage()));
                }
                return true;
            }
        });
    }
}
