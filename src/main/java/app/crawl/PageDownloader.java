package app.crawl;

import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Sends a request; failures are stored in the Response, not failed through the future.
 */
public interface PageDownloader {
    /**
     * Callers check getError and getStatus rather than waiting for the future to fail.
     */
    ListenableFuture<Response> sendRequest(Request request);
}
