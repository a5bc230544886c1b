/*
 * Runs a web crawl for an embedded SWT browser page and streams its progress back to that page.
 * setup compiles the scraper and sends a default configuration, and run checks the configuration,
 * opens the result files and starts a Crawler. Each downloaded page reaches CrawlResponseHandler,
 * which scrapes it and writes the rows to the optional output file, the gzipped temp data file and
 * a capped queue of display rows. A task on a one-second schedule calls flushEvents, which batches
 * stats, rows, logs and queued events into one script per browser, run as DOM CustomEvents. stop
 * shuts the crawl down, closes every writer, finishes the data file's JSON and checks its size.
 */
package com.syvifen.builder.api.crawler;

import template.Templates;

import encoding.UrlEncoder;

import app.browser.BrowserTab;
import app.browser.TabGuard;

import app.browser.BrowserWindow;

import app.crawl.CrawlConfig;

import app.crawl.CrawlStatus;

import app.crawl.CrawlTarget;

import app.crawl.Crawler;

import xpath.XPathException;

import regex.RegexEscaper;

import converter.CrawlConfigConverter;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.api.builder.ResultsTableRenderer;
import com.syvifen.builder.api.crawler.data.Stats;
import com.syvifen.builder.bootstrap.utils.FileUtils;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.WebQueryConfiguration;
import com.alnotix.glade.downloader.data.Response;

import csv.CsvWriter;

import jsbridge.BrowserInjector;

import json.JsonMapper;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import scraper.ScraperCompiler;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerApi {

    static final Logger logger = LoggerFactory.getLogger(CrawlerApi.class);
    /**
     * Monitor for the paused flag and for writes to outputWriter and csvWriter from crawl
     * callbacks. An empty array works as a plain lock object.
     */
    final Object lock = new Object[0];
    /**
     * The output properties of this schema set the column order for the CSV header, the cols event
     * and each display row.
     */
    ConnectorVersion.Schema schema;
    private CrawlerConfig defaultConfig;
    private BrowserTab host;
    private Browser primaryBrowser;
    private Browser secondaryBrowser;
    private Writer logWriter;
    Writer outputWriter;
    BufferedWriter dataWriter;
    /**
     * Closing text of the serialized DataView that follows its empty pages array; stop writes it
     * to end the JSON document.
     */
    private String dataSuffix;
    /**
     * Counts rows displayed across the whole crawl and is compared against maxDisplayedRows; run
     * replaces it with a new counter.
     */
    AtomicInteger rowCount;
    /**
     * Temp file holding the gzipped DataView JSON. It is deleted when a new run starts or when the
     * host tab navigates.
     */
    File dataFile;
    boolean paused = false;
    /**
     * Created fresh by run and drained by flushEvents. stop sets it to null, and after that
     * flushEvents does nothing.
     */
    private LinkedBlockingQueue<Event> events;
    private ScheduledFuture<?> refreshTask;
    /**
     * MD5 of the gzipped bytes exactly as written to dataFile, updated by the DigestOutputStream
     * in run.
     */
    MessageDigest digest;
    private CompiledScraper compiledScraper;
    int maxDisplayedRows = 1000;
    PageCrawlFutureFactory futureFactory;
    CsvWriter csvWriter;
    BufferedOutputStream outputStream;
    private ScheduledExecutorService executor;
    Crawler crawler;
    private long startTime;
    private BufferedOutputStream logStream;
    private UUID connectorGuid;
    Stats stats;
    private String lastStats;
    /**
     * Log lines waiting to be sent to the page. flushEvents replaces this queue after each flush.
     */
    private Queue<String> logs;
    /**
     * Display rows waiting for the next flush, or null once rowCount has reached maxDisplayedRows.
     */
    Queue<List<Object>> rows;

    /**
     * Hooks into the host tab so that the bridge reports support only while no crawl runs, and so
     * that any navigation ends the crawl.
     */
    public CrawlerApi(BrowserTab host, Browser primary, Browser secondary) {
        this.host = host;
        this.primaryBrowser = primary;
        this.secondaryBrowser = secondary;
        this.host.addBridgeHandler(new TabGuard() {

            @Override
            public boolean isSupported() {
                return crawler == null;
            }
        });

        this.host.addLocationListener(new LocationListener() {

            @Override
            public void changing(LocationEvent event) {
            }

            @Override
            public void changed(LocationEvent event) {
                // Leaving the page ends any running crawl and removes its temp data file.
                stop();
                if (dataFile != null) {
                    dataFile.delete();
                }
            }
        });
    }

    /**
     * Returns the previous defaultConfig unchanged when uncompiledQueryConfig is null, and in that
     * case no default-config event is sent.
     */
    public CrawlerConfig setup(
        UUID connectorGuid,
        ConnectorVersion.Schema schema,
        WebQueryConfiguration queryConfig,
        WebQueryUncompiledConfiguration uncompiledQueryConfig) {
        this.connectorGuid = connectorGuid;
        if (queryConfig != null) {
            try {
                // An XPathException from compiling the extraction is rethrown unchecked, so setup
                // fails before the schema or default config is touched.
                compiledScraper = new ScraperCompiler().compile(queryConfig.getExtraction());
            } catch (XPathException e) {
                throw new RuntimeException(e);
            }
        }

        this.schema = schema;
        if (uncompiledQueryConfig != null) {
            defaultConfig = formConfig(uncompiledQueryConfig);
            StringBuilder js = new StringBuilder();
            // Sends the built config to the page as an io-crawler-default-config event so the page
            // can fill its form.
            appendEventScript(new Event(getActiveBrowser(), "default-config", defaultConfig), js);
            BrowserInjector.runScriptAsync(getActiveBrowser(), js.toString());
        }
        return defaultConfig;
    }

    /**
     * Builds the start URLs and one data template and one crawl template from the page examples.
     * Duplicate example URLs collapse in the HashSet, but all of them reach the template builders.
     */
    public CrawlerConfig formConfig(WebQueryUncompiledConfiguration uncompiledQueryConfig) {
        CrawlerConfig config;
        config = new CrawlerConfig();
        config.setStartUrls(new HashSet<String>());
        config.setDataTemplate(new HashSet<String>());
        config.setCrawlTemplate(new HashSet<String>());
        for (com.syvifen.data.Page page : uncompiledQueryConfig.getPageExamples()) {
            config.getStartUrls().add(page.getPageUrl());
        }
        // Lists.transform returns a lazy view, so each URL is read from the page examples when the
        // template builders iterate it.
        List<String> urls = Lists.transform(uncompiledQueryConfig.getPageExamples(), new Function<Page, String>() {

            @Override
            public String apply(Page input) {
                return input.getPageUrl();
            }
        });
        config.getDataTemplate().add(Templates.dataTemplate(urls));
        config.getCrawlTemplate().add(Templates.crawlTemplate(urls));
        // Fixed defaults for a new crawl: pause 1, depth 10, 3 connections and CSV output.
        config.setPause(1);
        config.setMaxDepth(10);
        config.setConnections(3);
        config.setDestination(CrawlerConfig.Destination.CSV);
        return config;
    }

    /**
     * Opens a filebrowser to choose a log file.
     *
     * @return The selected filepath
     */
    public ListenableFuture<String> chooseLogFile() {
        // The dialog must run on the SWT display thread. The future yields the chosen path, or
        // null if the user cancels.
        return BrowserWindow.callOnDisplay(new Callable<String>() {

            @Override
            public String call() {
                FileDialog dlg = new FileDialog(getActiveBrowser().getShell(), SWT.SAVE);
                dlg.setOverwrite(true);
                dlg.setFilterExtensions(new String[] { "*.tsv" });
                return dlg.open();
            }
        });
    }

    /**
     * Opens a filebrowser to choose an output CSV/JSON file.
     *
     * @return The selected filepath
     */
    public ListenableFuture<String> chooseOutputFile() {
        return BrowserWindow.callOnDisplay(new Callable<String>() {

            @Override
            public String call() {
                FileDialog dlg = new FileDialog(getActiveBrowser().getShell(), SWT.SAVE);
                dlg.setOverwrite(true);
                dlg.setFilterExtensions(new String[] { "*.*" });
                return dlg.open();
            }
        });
    }

    /**
     * Suggests a data URL template for the given URLs.
     *
     * @param dataUrls Urls to get templates for
     * @return a string containing the template
     */
    public String suggest(List<String> dataUrls) {
        return Templates.dataTemplate(dataUrls);
    }

    /**
     * Shows a notice, then lets the user choose a JSON file to save the crawl data to.
     *
     * @param message The message of the notice
     * @param title The title of the notice
     * @return true once the notice was shown
     */
    public ListenableFuture<Boolean> saveLocally(final String message, final String title) {
        return BrowserWindow.callOnDisplay(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                // The message box blocks this display call until it is dismissed. Only then is the
                // file dialog queued.
                MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
                messageBox.setText(title);
                messageBox.setMessage(message);
                messageBox.open();
                // The save dialog runs as a separate display call, and its path is handed to
                // GzipStreamFileWriter. The outer future returns true without waiting for the
                // save.
                Futures.transform(
                    BrowserWindow.callOnDisplay(new Callable<String>() {

                        @Override
                        public String call() {
                            FileDialog dlg = new FileDialog(getActiveBrowser().getShell(), SWT.SAVE);
                            dlg.setOverwrite(true);
                            dlg.setFilterExtensions(new String[] { "*.json" });
                            return dlg.open();
                        }
                    }), new GzipStreamFileWriter(CrawlerApi.this));
                return true;
            }
        });
    }

    /**
     * Passes the path of the gzipped file where crawl results are stored, and
     * the base 64 encoded MD5 hash of it, to the browser.
     *
     * @return true once the script was run
     */
    public ListenableFuture<Boolean> getFile() {
        return BrowserWindow.callOnDisplay(new Callable<Boolean>() {

            @Override
            public Boolean call() throws CloneNotSupportedException {
                StringBuilder js = new StringBuilder();
                // A copy is finished, so the digest keeps its state for the next call.
                byte[] encoded = digest == null ? null : ((MessageDigest) digest.clone()).digest();
                // The path is passed through the JSON serializer so it becomes a quoted, escaped
                // JavaScript string literal.
                js.append("window.dataViewGz=" +
                        (dataFile == null ? "null;" : "new File("
                                + BrowserWindow.getSerializer().toJson(dataFile.getAbsolutePath()) + ");"));
                js.append("window.dataViewHash=" +
                        (digest == null ? "null" : ("'" + BaseEncoding.base64().encode(encoded) + "';")));
                getActiveBrowser().execute(js.toString());
                return true;
            }
        });
    }

    /**
     * Exports the current crawl configuration to a file, as a JSON blob.
     *
     * @param config The configuration to export
     */
    public void export(final CrawlerConfig config) {
        // Export is refused while a crawl runs, matching the guard in run.
        if (crawler != null) {
            // do nothing, we are still running
            return;
        }

        final CrawlerConfig crawlConfig;
        // In simple mode only start URLs, depth, output file and destination come from the caller.
        // Templates, pause and connections come from the serializer's copy of defaultConfig, so
        // defaultConfig itself is not changed.
        if (config.isAdvancedMode()) {
            crawlConfig = config;
        } else {
            crawlConfig = (CrawlerConfig) BrowserWindow.getSerializer().copy(defaultConfig);
            crawlConfig.setStartUrls(config.getStartUrls());
            crawlConfig.setMaxDepth(config.getMaxDepth());
            crawlConfig.setOutputFile(config.getOutputFile());
            crawlConfig.setDestination(config.getDestination());
        }
        // Exported configs are always marked non-local, while run keeps the caller's local flag.
        crawlConfig.setLocal(false);
        crawlConfig.setConnectorGuid(connectorGuid);
        Futures.transform(
            BrowserWindow.callOnDisplay(new Callable<String>() {

                @Override
                public String call() {
                    FileDialog dlg = new FileDialog(getActiveBrowser().getShell(), SWT.SAVE);
                    dlg.setOverwrite(true);
                    dlg.setFilterExtensions(new String[] { "*.json" });
                    return dlg.open();
                }
            }), new Function<String, Boolean>() {

            // Returns null when the dialog was cancelled or the write failed, and true after
            // writing indented UTF-8 JSON. A separate JsonMapper keeps the indentation setting off
            // the shared serializer.
            private Boolean saveConfig(String path) {
                if (path == null) {
                    return null;
                }
                try {
                    JsonMapper serializer = new JsonMapper();
                    serializer.mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
                    Files.write(serializer.toJson(crawlConfig), new File(path), Charsets.UTF_8);
                    return true;
                } catch (Exception e) {
                    logger.error("Error", e);
                    return null;
                }
            }

            @Override
            public Boolean apply(String input) {
                return saveConfig(input);
            }
        });
    }

    /**
     * Runs the configured crawl.
     *
     * @param config The configuration to be run.
     */
    public void run(CrawlerConfig config) {
        if (crawler != null) {
            // do nothing, we are still running
            return;
        }

        try {
            // The queue is assigned before validation so an error event queued here is still
            // delivered by the flushEvents call inside stop.
            final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();
            this.events = queue;
            final CrawlerConfig crawlConfig;
            if (config.isAdvancedMode()) {
                crawlConfig = config;
            } else {
                crawlConfig = (CrawlerConfig) BrowserWindow.getSerializer().copy(defaultConfig);
                crawlConfig.setStartUrls(config.getStartUrls());
                crawlConfig.setMaxDepth(config.getMaxDepth());
                crawlConfig.setOutputFile(config.getOutputFile());
                crawlConfig.setDestination(config.getDestination());
                crawlConfig.setLocal(config.isLocal());
            }
            crawlConfig.setConnectorGuid(connectorGuid);

            CrawlConfig cfg = CrawlConfigConverter.toCrawlConfig(crawlConfig);
            // validateConfig checks the converted CrawlConfig, since the regexps it tests exist
            // only after conversion.
            String error = validateConfig(cfg);
            if (error != null) {
                queue.add(new Event(getActiveBrowser(), "error", error));
                stop();
                return;
            }
            // Per-run state is reset. With a new counter at zero, resetRowQueue always creates a
            // fresh row queue.
            paused = false;
            rowCount = new AtomicInteger();
            resetRowQueue();
            logs = new LinkedBlockingQueue<String>();
            if (dataFile != null) {
                dataFile.delete();
            }
            dataFile = File.createTempFile("pages", "jsons");
            dataFile.deleteOnExit();
            digest = MessageDigest.getInstance("MD5");
            // Write chain: text is encoded as UTF-8, then gzipped, then hashed, then written to
            // the file. So the digest matches the compressed file on disk.
            dataWriter = new BufferedWriter(
                    new OutputStreamWriter(new GZIPOutputStream(
                            new DigestOutputStream(Files.newOutputStreamSupplier(dataFile).getOutput(), digest)),
                            Charsets.UTF_8));
            // Builds a DataView with one crawler tile whose single result has no pages. Its JSON
            // then acts as a wrapper for the pages streamed in later.
            DataView view = new DataView();
            DataView.DataTile tile = new DataView.DataTile();
            tile.setSchemas(
                    Collections.<UUID, ConnectorVersion.Schema> singletonMap(connectorGuid, schema));
            tile.setType(DataView.DataTileType.CRAWLER);
            DataView.QueryResult qr = new DataView.QueryResult();
            qr.setPages(Collections.<com.syvifen.data.Page> emptyList());
            tile.setResults(Arrays.asList(qr));
            view.setTiles(Arrays.asList(tile));
            String jsonDataView = BrowserWindow.getSerializer().toJson(view);
            // The JSON is split at "[]" into a prefix and a suffix. For the form X[]Y, run writes
            // X and "[", the handler appends pages separated by commas, and stop writes "]Y". The
            // split assumes the first "[]" is the pages list.
            String[] parts = jsonDataView.split(RegexEscaper.escape("[]"));
            dataWriter.write(parts[0]);
            dataWriter.write('[');
            dataSuffix = "]" + parts[1];

            // Sets the converted config's user agent regardless of what crawlConfig holds.
            cfg.userAgent = "Mozilla/5.0 (compatible; Googlebot/2.1)";

            stats = new Stats();

            // Names of output properties of URL type, passed on to PageCrawlFutureFactory.
            List<String> urlCols = Lists.newArrayList();
            for (ConnectorVersion.IO prop : schema.getOutputProperties()) {
                if (prop.getType() == DataType.Type.URL) {
                    urlCols.add(prop.getName());
                }
            }

            // A log file is opened only for a non-empty path. FileOutputStream truncates any
            // existing file.
            if (crawlConfig.getLogFile() != null && !crawlConfig.getLogFile().isEmpty()) {
                File logFile = new File(crawlConfig.getLogFile());
                Files.touch(logFile);
                logStream = new BufferedOutputStream(new FileOutputStream(logFile));
                logWriter = new OutputStreamWriter(logStream, Charsets.UTF_8);
            }

            // This local variable shadows the logs field. write pushes into the field, whose queue
            // flushEvents swaps each second; logWriter may be null here.
            CrawlLogListener logs = new CrawlLogListener(this.logWriter) {

                @Override
                protected void write(String s) {
                    CrawlerApi.this.logs.add(s);
                }
            };

            // The output file gets either a CSV header or one line of schema JSON, followed by one
            // line per scraped page. With no output path both fields are null, and the handler
            // skips this output.
            if (crawlConfig.getOutputFile() != null && !crawlConfig.getOutputFile().isEmpty()) {
                File outputFile = new File(crawlConfig.getOutputFile());
                outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                outputWriter = new OutputStreamWriter(outputStream, Charsets.UTF_8);
                if (crawlConfig.getDestination() == CrawlerConfig.Destination.CSV) {
                    csvWriter = new CsvWriter(outputWriter, schema);
                    csvWriter.writeHeader();
                } else {
                    BrowserWindow.getSerializer().writeJson(schema, outputStream);
                    outputWriter.append('\n');
                }
                outputWriter.flush();
            } else {
                outputStream = null;
                outputWriter = null;
            }

            List<String> cols = Lists.newArrayList();
            for (ConnectorVersion.IO output : schema.getOutputProperties()) {
                cols.add(output.getName());
            }
            // The page receives the column names before any rows arrive.
            queue.add(new Event(getActiveBrowser(), "cols", cols));

            // One pool thread for each allowed connection. The exiting wrapper does not keep the
            // JVM alive at shutdown.
            executor = MoreExecutors.getExitingScheduledExecutorService(
                    (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(cfg.maxConnections));
            CrawlStatsListener statsListener = new CrawlStatsListener(stats);
            this.futureFactory = new PageCrawlFutureFactory(
                    crawlConfig,
                    urlCols,
                    BrowserWindow.getPageDownloader(),
                    getActiveBrowser(),
                    compiledScraper);
            CrawlerApi.CrawlResponseHandler responseHandler = new CrawlResponseHandler(crawlConfig, queue);
            // A refresh task left over from an earlier run is cancelled so only one flusher drains
            // the shared fields.
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            // Flushes to the page every second, with the first flush one second after start.
            refreshTask = BrowserWindow.getScheduler().scheduleWithFixedDelay(new Runnable() {

                @Override
                public void run() {
                    flushEvents();
                }
            }, 1, 1, TimeUnit.SECONDS);
            File configDir = new File(FileUtils.getUserStorageDirectory(), "crawldb");
            // Each run gets its own random store directory under crawldb in user storage.
            File storeDir = new File(configDir, "crawler-" + new Random().nextInt());

            crawler = new Crawler(
                    executor,
                    responseHandler,
                    BrowserWindow.getPageDownloader(),
                    cfg,
                    storeDir,
                    5);
            crawler.listeners.add(logs);
            crawler.listeners.add(statsListener);
            // Finishing only queues a stop event for the page. It does not call stop(), so the
            // writers stay open until stop() is called.
            crawler.onFinished = new Runnable() {

                @Override
                public void run() {
                    queue.add(new Event(getActiveBrowser(), "stop", null));
                }
            };
            // Start time for the elapsed milliseconds that flushEvents adds to stats.
            startTime = System.currentTimeMillis();
            crawler.start();
            crawler.seed();
        } catch (Exception e) {
            logger.error("crawling error", e);
            String error = "There was an error: " + e;
            events.add(new Event(getActiveBrowser(), "error", error));
            stop();
            return;
        }
    }

    /**
     * Example with a cap of 1000: when rowCount is 1000 or more, rows becomes null and no further
     * display rows are queued. Otherwise a new empty queue replaces the old one.
     */
    private void resetRowQueue() {
        if (rowCount != null && rowCount.get() >= maxDisplayedRows) {
            rows = null;
        } else {
            rows = new LinkedBlockingQueue<List<Object>>();
        }
    }

    /**
     * Periodically flushes events from this crawl out to the GUI.
     */
    @SneakyThrows
    private void flushEvents() {
        if (events == null) {
            return;
        }
        if (stats != null) {
            // Stats are compared as JSON so an event is sent only when a value changed since the
            // last flush.
            String sstats = BrowserWindow.getSerializer().toJson(stats);
            if (!Objects.equals(lastStats, sstats)) {
                lastStats = sstats;
                @SuppressWarnings("unchecked")
                Map<String, Object> mstats =
                        (Map<String, Object>) BrowserWindow.getSerializer().fromJson(sstats);
                mstats.put("time", (System.currentTimeMillis() - startTime));
                if (primaryBrowser != null) {
                    events.add(new CrawlerApi.Event(primaryBrowser, "stats", mstats));
                }
                events.add(new CrawlerApi.Event(secondaryBrowser, "stats", mstats));
            }
        }
        if (rows != null && rows.size() > 0) {
            // The whole queue object goes into the event, and resetRowQueue then puts a new queue
            // in the field for the next batch.
            events.add(new Event(secondaryBrowser, "rows", rows));
        }
        resetRowQueue();
        if (logs != null && logs.size() > 0) {
            events.add(new Event(secondaryBrowser, "logs", logs));
        }
        logs = new LinkedBlockingQueue<String>();
        Event event;
        Map<Browser, StringBuilder> scripts = Maps.newHashMap();
        // Events are grouped by target browser, and each group keeps its queue order. Each browser
        // then gets a single script run.
        while ((event = events.poll()) != null) {
            StringBuilder sb = scripts.get(event.browser);
            if (sb == null) {
                sb = new StringBuilder();
                scripts.put(event.browser, sb);
            }
            appendEventScript(event, sb);
        }
        for (Map.Entry<Browser, StringBuilder> entry : scripts.entrySet()) {
            BrowserInjector.runScriptAsync(entry.getKey(), entry.getValue().toString());
        }
    }

    /**
     * Example: an event named stats becomes a non-bubbling CustomEvent "io-crawler-stats" with the
     * JSON data as its detail. Script errors are sent to the console instead of being thrown.
     */
    final void appendEventScript(Event event, StringBuilder sb) {
        sb.append("try { var data=");
        sb.append(BrowserWindow.getSerializer().toJson(event.data));
        sb.append(
            ";var evt = document.createEvent('CustomEvent');evt.initCustomEvent("
                    + BrowserWindow.getSerializer().toJson("io-crawler-" + event.name)
                    + ", false, false, data);document.dispatchEvent(evt); } catch ( e ) { if ( console ) console.error(e); } ");
    }

    /**
     * Collects every problem, not just the first. Two missing templates give "No crawl URL
     * templates<br/>No data URL templates", joined as HTML for display. It returns null when there
     * are none.
     */
    private String validateConfig(CrawlConfig config) {
        List<String> errors = Lists.newArrayList();
        if (config.startUrls == null || config.startUrls.isEmpty()) {
            errors.add("No start URLs");
        } else {
            for (String startUrl : config.startUrls) {
                try {
                    // java.net.URL only checks syntax and a known protocol; no connection is made.
                    new URL(startUrl);
                } catch (MalformedURLException e) {
                    // The bad URL is encoded before it is placed in the HTML message.
                    errors.add("Bad start URL: " + UrlEncoder.encode(startUrl));
                }
            }
        }
        if (config.crawlUrlRegexp == null) {
            errors.add("No crawl URL templates");
        }
        if (config.dataUrlRegexp == null) {
            errors.add("No data URL templates");
        }
        if (errors.size() == 0) {
            return null;
        } else {
            return Joiner.on("<br/>").join(errors);
        }
    }

    public void pause() {
        // Setting both flags under lock means a second pause, or a pause with no crawl, does
        // nothing.
        synchronized (lock) {
            if (paused || crawler == null) {
                return;
            }
            paused = true;
            crawler.paused = true;
        }
    }

    public void resume() {
        if (!paused) {
            // we aren't paused
            return;
        }
        // Cookies are refreshed before the crawler runs again, for example after an auth-fail
        // pause.
        futureFactory.refreshCrawlCookies();
        try {
            crawler.paused = false;
            crawler.run();
        } catch (Exception e) {
            logger.error("Crawler was not stopped, cannot resume");
        } finally {
            // paused is cleared even when run throws.
            paused = false;
        }
    }

    /**
     * Stops the crawler.
     *
     * @return false if no crawl was running or the results are too large to upload.
     */
    public boolean stop() {
        // Flushing first delivers queued events such as error or stop, because events is set to
        // null below.
        flushEvents();
        // A run that failed before its crawler started still has its files open.
        if (crawler == null && dataWriter == null) {
            return false;
        }
        // The executor is shut down first, then the crawler stopped, then the flusher cancelled,
        // so no further callbacks queue work after the files close.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (crawler != null) {
            crawler.stop(true);
            crawler = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // With events null, any later flushEvents call returns at once.
        events = null;

        if (logWriter != null) {
            try {
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                logger.error("error closing logging file stream", e);
            } finally {
                logStream = null;
                logWriter = null;
            }
        }

        if (outputWriter != null) {
            try {
                outputWriter.flush();
                outputWriter.close();
            } catch (IOException e) {
                logger.error("ERROR!", e);
                BrowserWindow.showError("Error writing file.", e);
            } finally {
                outputWriter = null;
                outputStream = null;
            }
        }

        if (dataWriter != null) {
            // Uses the same monitor as the response handler, so the closing suffix cannot land in
            // the middle of a page write.
            synchronized (dataWriter) {
                try {
                    dataWriter.write(dataSuffix);
                    dataWriter.flush();
                    dataWriter.close();
                } catch (IOException e) {
                    logger.error("ERROR!", e);
                    // Clearing dataFile makes getFile report null and skips the size check below.
                    dataFile = null;
                    BrowserWindow.showError("You will not be able to upload this.", e);
                } finally {
                    dataWriter = null;
                }
            }
            // The limit is 25 × 1024 × 1024 = 26,214,400 bytes of gzipped data. A larger file
            // makes stop return false and offers a local JSON save instead.
            if (dataFile != null && dataFile.length() > 25 * 1024 * 1024) {
                // The dialog must run on the SWT UI thread, and stop may be called from another
                // thread.
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
                        messageBox.setText("Crawl too large to upload");
                        messageBox.setMessage("This crawl is too big to upload to Acme Data currently.\n\n" +
                                "You can save the JSON to your desktop and contact us at support.acme.example if you need help.");
                        messageBox.open();
                        Futures.transform(BrowserWindow.callOnDisplay(new Callable<String>() {

                            @Override
                            public String call() {
                                FileDialog dlg = new FileDialog(getActiveBrowser().getShell(), SWT.SAVE);
                                dlg.setOverwrite(true);
                                dlg.setFilterExtensions(new String[] { "*.json" });
                                return dlg.open();
                            }
                        }), new GzipFileWriter(CrawlerApi.this), BrowserWindow.getScheduler());
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the primary browser and falls back to the secondary one when there is no primary.
     */
    final Browser getActiveBrowser() {
        if (primaryBrowser == null) {
            return secondaryBrowser;
        }
        return primaryBrowser;
    }

    public void setMaxDisplayedRows(int maxDisplayedRows) {
        this.maxDisplayedRows = maxDisplayedRows;
    }

    public CrawlerConfig getDefaultCrawlerConfig() {
        return defaultConfig;
    }

    public void setDefaultCrawlerConfig(CrawlerConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    /**
     * Immutable message: which browser receives it, the suffix of the DOM event name, and the data
     * to serialize. Lombok generates its constructor, equality and toString.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    static final class Event {

        final Browser browser;
        final String name;
        final Object data;
    }

    /**
     * Takes each downloaded response, scrapes it and sends the rows to the output file, the data
     * file, the stats and the display queue.
     */
    final class CrawlResponseHandler implements app.crawl.ResponseHandler {

        private final CrawlerConfig config;
        private final LinkedBlockingQueue queue;
        /**
         * Set after the first page is written, so a comma goes before every later page in the JSON
         * array.
         */
        boolean wroteRow;

        CrawlResponseHandler(CrawlerConfig config, LinkedBlockingQueue queue) {
            this.config = config;
            this.queue = queue;
            this.wroteRow = false;
        }

        @Override
        public ListenableFuture<Boolean> submitResponse(final CrawlTarget target, Response response) {
            // After stop has cleared the crawler, responses are not scraped and report false.
            if (crawler == null) {
                // we are done
                return Futures.immediateFuture(false);
            }
            try {
                ListenableFuture<Page> future = futureFactory.crawlPage(target, response);
                Futures.addCallback(future, new FutureCallback<Page>() {

                    @Override
                    public void onFailure(Throwable t) {
                        // Failures while paused are ignored, since they are treated as a result of
                        // the pause.
                        if (paused) {
                            return;
                        }
                        // An auth failure pauses the whole crawl and tells the page. Any other
                        // failure is marked as an error on this target.
                        if (t instanceof RemotePageAuthException) {
                            queue.add(
                                new Event(getActiveBrowser(), "auth-fail", null));
                            pause();
                        } else {
                            crawler.fireEvent(target, CrawlStatus.ERROR, null, t);
                        }
                    }

                    @Override
                    public void onSuccess(Page result) {
                        if (crawler == null) {
                            // we are done
                            return;
                        }
                        // An empty page becomes FAILED_CONVERT with the page's own error. If the
                        // page has none, it gets NoDataFoundException and "No rows were returned".
                        if (result == null || result.getResults() == null || result.getResults().isEmpty()) {
                            logger.warn("NULL page returned");
                            Page.ErrorType errorType = result == null ? null : result.getErrorType();
                            String errorMessage = result == null ? null : result.getError();
                            if (errorType == null) {
                                errorType = Page.ErrorType.NoDataFoundException;
                                errorMessage = "No rows were returned";
                            }
                            crawler.fireEvent(target, CrawlStatus.FAILED_CONVERT, null,
                                    new Page.PageError(errorType, errorMessage));
                            return;
                        }
                        try {
                            // Output writes are serialized under lock because several pool threads
                            // finish pages at the same time.
                            synchronized (lock) {
                                if (outputWriter != null) {
                                    if (config.getDestination() == CrawlerConfig.Destination.CSV) {
                                        // The CSV writer takes an array of pages, so the single
                                        // page is wrapped in a one-element array.
                                        Page[] rows = new Page[1];
                                        rows[0] = result;
                                        csvWriter.write(false, rows);
                                    } else {
                                        BrowserWindow.getSerializer().writeJson(result, outputStream);
                                        outputWriter.append('\n');
                                    }
                                    outputWriter.flush();
                                }
                            }
                            stats.getRows().addAndGet(result.getResults().size());
                            // A null dataWriter means stop has already closed the data file.
                            if (dataWriter == null) {
                                // we are done
                                return;
                            }
                            synchronized (dataWriter) {
                                if (wroteRow) {
                                    dataWriter.write(',');
                                }
                                dataWriter.write(BrowserWindow.getSerializer().toJson(result));
                                wroteRow = true;
                            }
                            List<List<Object>> newRows = Lists.newArrayList();
                            for (Map<String, Object> row : result.getResults()) {
                                List<Object> newRow = Lists.newArrayList();
                                for (ConnectorVersion.IO output : schema.getOutputProperties()) {
                                    StringBuilder sb = new StringBuilder();
                                    // Each cell is rendered as HTML in schema column order,
                                    // matching the cols event.
                                    ResultsTableRenderer.makeHTML(sb, row, output);
                                    newRow.add(sb.toString());
                                }
                                newRows.add(newRow);
                                // Example with a cap of 1000: rows 1 to 999 are queued for
                                // display, row 1000 sends no-more-rows at once, and later rows are
                                // counted but not shown.
                                int rows = rowCount.incrementAndGet();
                                if (rows == maxDisplayedRows) {
                                    StringBuilder js = new StringBuilder();
                                    appendEventScript(new Event(getActiveBrowser(), "no-more-rows", null), js);
                                    BrowserInjector.runScriptAsync(getActiveBrowser(), js.toString());
                                } else if (rows < maxDisplayedRows) {
                                    CrawlerApi.this.rows.add(newRow);
                                }
                            }
                            // we are done
                        } catch (Throwable t) {
                            crawler.fireEvent(target, CrawlStatus.ERROR, null, t);
                        }
                    }
                });
                // Yields true when scraping succeeds. A failed scrape stays a failed future.
                return Futures.transform(future, new Function<Page, Boolean>() {

                    @Override
                    public Boolean apply(Page input) {
                        return true;
                    }
                });
            } catch (Exception e) {
                logger.error("Could not convert page", e);
                // A synchronous failure in crawlPage is recorded as an error and reported as
                // false.
                crawler.fireEvent(target, CrawlStatus.ERROR, null, e);
                return Futures.immediateFuture(false);
            }
        }
    }
}
