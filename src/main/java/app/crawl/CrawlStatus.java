/*
 * Enumerates crawl stages and failure outcomes, from a found link through upload.
 */
package app.crawl;

public enum CrawlStatus {
    LINK,
    QUEUE,
    ROBOTS_DISALLOWED,
    FETCH,
    CONVERT,
    FAILED_CONVERT,
    SERVER_FAIL,
    ERROR,
    UPLOADED,
    UPLOAD_FAILED
}
