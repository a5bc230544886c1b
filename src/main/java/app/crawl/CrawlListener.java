package app.crawl;

/**
 * Told of every crawl event (link found, queued, fetched, converted, failed...) and of the stop.
 */
public interface CrawlListener {
    /**
     * In CrawlTask, e is passed with ERROR and SERVER_FAIL events and is null otherwise.
     */
    void onEvent(CrawlTarget target, CrawlStatus status, CrawlTarget related, Throwable e);

    void onStop();
}
