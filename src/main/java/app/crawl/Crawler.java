package app.crawl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import errors.CrawlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one crawl. Targets flow through a CrawlQueue, and work runs on the shared scheduler. The
 * lock object makes sure only one thread drains the queue at a time.
 */
public class Crawler implements Runnable {
    private final Object lock = new Object[0];

    final static Logger LOG = LoggerFactory.getLogger(Crawler.class);

    static final Pattern HTML_PATTERN = Pattern.compile("html");

    private static String defaultString = "";

    private static final LoadingCache<String, RobotsTxt> robotsByUserAgent = CacheBuilder.from("").build(new CacheLoader<String, RobotsTxt>() {
        @Override
        public RobotsTxt load(String userAgent) {
            return new RobotsTxt(userAgent);
        }
    });

    final CrawlQueue queue;
    final PageDownloader downloader;
    final CrawlConfig config;
    final AtomicInteger activeCount = new AtomicInteger();
    final ScheduledExecutorService executor;
    final RobotsTxt robotsTxt;
    public boolean stopped;
    public boolean paused;
    public Runnable onFinished;
    public List<CrawlListener> listeners = new ArrayList<>();
    final CookieManager cookieManager;

    public Crawler(ScheduledExecutorService scheduler, ResponseHandler responseHandler, PageDownloader downloader, CrawlConfig config, File tempPath, int id) {

        this.config = config;
        this.downloader = downloader;
        // RobotsTxt is cached per user agent, so crawlers with the same userAgent share one
        // instance. The loader builds it only on the first lookup.
        robotsTxt = robotsByUserAgent.getUnchecked(this.config.userAgent);

        // The cookie manager exists only when sameDomainOnly is off. Otherwise it stays null, and
        // code using it must handle that.
        if (!this.config.sameDomainOnly) {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        } else {
            cookieManager = null;
        }

        this.executor = scheduler;
        this.paused = false;

        this.queue = new CrawlQueue(tempPath, responseHandler, this, 5);
    }

    public final CrawlQueue.Result start() {
        synchronized (this) {
            if (this.stopped) {
                throw new IllegalStateException("Already started");
            }

            this.stopped = false;
        }

        try {
            return this.queue.open();
        } catch (SQLException e) {
            throw new CrawlException(e);
        }
    }

    @Override
    public void run() {
        synchronized (this.lock) {
            CrawlTask job;
            // Draining stops when paused, as soon as activeCount reaches maxConnections or the queue
            // yields nothing. It is held under lock so parallel run() calls don't poll concurrently.
            while (!this.paused && (this.activeCount.get() < this.config.maxConnections) && ((job = this.queue.poll()) != null)) {
                job.run();
            }
        }
    }

    /**
     * Returns false when the target is filtered out or the queue add fails. The LINK event fires
     * before any filtering, so listeners see every discovered link, including rejected ones.
     */
    final boolean enqueue(CrawlTarget parent, String url, int depth, int priority) {
        CrawlTarget target = new CrawlTarget(url, depth);

        fireEvent(target, CrawlStatus.LINK, parent, null);
        // Non-seed targets must be within the depth limit, the crawler still running and the target not yet queued.
        if ((depth > 0) && !((target.depth <= this.config.maxDepth) && (!this.stopped) && (!this.queue.contains(target)))) {
            return false;
        }

        boolean result;
        try {
            result = this.queue.add(target, priority);
        } catch (Exception e) {
            // A failed add is reported as an ERROR event and logged, never thrown. The caller only
            // sees false.
            fireEvent(target, CrawlStatus.ERROR, null, e);
            LOG.error("Failed to add URL to crawl queue: " + url, e);
            return false;
        }

        fireEvent(target, CrawlStatus.QUEUE, null, null);
        // Another drain pass is scheduled only while activeCount is below maxConnections.
        if (this.activeCount.get() < this.config.maxConnections) {
            this.executor.submit(this);
        }
        return result;
    }

    /**
     * Only the first call does any work. Later calls see the stopped flag under this monitor and
     * return at once.
     */
    public final void stop(boolean forced) {
        synchronized (this) {
            if (this.stopped) {
                return;
            }

            this.stopped = true;
        }

        Iterator<CrawlListener> iterator;
        CrawlListener listener;
        for (iterator = this.listeners.iterator(); iterator.hasNext(); ) {
            listener = iterator.next();
            try {
                // A failing listener is logged and skipped so the remaining listeners still get
                // onStop.
                listener.onStop();
            } catch (Exception e) {
                LOG.warn("Exception", e);
            }
        }

        // In-memory buffered targets are discarded before the database is shut down.
        this.queue.buffer.clear();
        if (this.queue.connection != null) {
            try {
                synchronized (this.queue.connection) {
                    // An already closed connection is just released, with no SQL issued.
                    if (this.queue.connection.isClosed()) {
                        this.queue.connection = null;
                        return;
                    }
                    try (Statement statement = this.queue.connection.createStatement()) {
                        if (forced) {
                            // Drops the whole database including its files before shutting down.
                            statement.executeUpdate("DROP ALL OBJECTS DELETE FILES;SHUTDOWN;");
                        } else {
                            statement.executeUpdate("SHUTDOWN;");
                        }
                    }
                    this.queue.connection.close();
                    this.queue.connection = null;
                }
            } catch (SQLException e) {
                // If the connection ended up closed despite the error, the failure is swallowed.
                // Otherwise it is rethrown wrapped, with the close check's own error taking
                // precedence.
                try {
                    if (this.queue.connection.isClosed()) {
                        return;
                    }
                } catch (SQLException closeError) {
                    throw new RuntimeException("Failed to close the database connection while stopping the queue.",
                            closeError);
                }
                throw new RuntimeException("Failed to perform SQL queries while stopping the queue.", e);
            }
        }
    }

    public final void submitWork() {

        synchronized (this.lock) {
            if (this.activeCount.get() < this.config.maxConnections) {
                this.executor.submit(this);
            }
            Runnable taskToRunAfterDelay = new Runnable() {
                @Override
                public final void run() {

                    // Decrementing first means numRemaining already excludes this finishing task.
                    // Zero means no other task is outstanding.
                    int numRemaining = Crawler.this.activeCount.decrementAndGet();
                    CrawlTask crawlTask;

                    if ((!Crawler.this.paused) && ((crawlTask = Crawler.this.queue.poll()) != null)) {
                        crawlTask.run();
                        return;
                    }

                    // Only the last task, and only when not paused, ends the crawl. stop(true)
                    // drops the stored queue, and onFinished and notifyAll sit in finally so they
                    // run even if stop throws. notifyAll wakes waiters on this runnable, not on
                    // the crawler.
                    if ((numRemaining == 0) && (!Crawler.this.paused)) {
                        synchronized (this) {
                            try {
                                Crawler.this.stop(true);
                            } finally {
                                if (Crawler.this.onFinished != null) {
                                    Crawler.this.onFinished.run();
                                }
                                notifyAll();
                            }
                        }
                    }
                }
            };

            // The task waits pauseSeconds first; zero or less runs it inline on the
            // calling thread, still holding lock.
            if (this.config.pauseSeconds <= 0) {
                taskToRunAfterDelay.run();
            } else {
                this.executor.schedule(taskToRunAfterDelay, this.config.pauseSeconds, TimeUnit.SECONDS);
            }
        }
    }

    public final void fireEvent(CrawlTarget target, CrawlStatus status, CrawlTarget related, Throwable error) {
        // Listeners are called in list order. Unlike onStop, an exception here stops the loop and
        // reaches the caller.
        for (CrawlListener listener : this.listeners) {
            listener.onEvent(target, status, related, error);
        }
    }

    public final void seed() {
        boolean enqueued = false;
        for (String url : this.config.startUrls) {
            // Seeds use depth 0, which bypasses the depth, state and duplicate checks, and they
            // are queued with priority 1000000. Every URL is still enqueued after the first
            // success.
            if (enqueue(new CrawlTarget(url, 0), url, 0, 1000000) && (!enqueued)) {
                enqueued = true;
            }
        }
        if (enqueued) {
            run();
        } else if ((this.queue.count(CrawlQueue.State.PENDING) == 0) && (this.queue.count(CrawlQueue.State.QUEUE) + this.queue.buffer.size() == 0)) {
            // Nothing to crawl: finish right away.
            if (this.onFinished != null) {
                this.onFinished.run();
            }
        } else {
            // A resumed store still holds targets: crawl them.
            run();
        }
    }
}
