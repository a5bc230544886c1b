package app.crawl;

import com.alnotix.glade.downloader.data.Response;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Takes the response of a data page; the future is true once the page was converted. The handler
 * reports its own failures as crawl events.
 */
public interface ResponseHandler {
    /**
     * CrawlTask turns a failed future into false, and no ERROR event is fired for it.
     */
    ListenableFuture<Boolean> submitResponse(CrawlTarget target, Response response);
}
