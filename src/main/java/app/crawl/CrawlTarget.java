package app.crawl;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One URL to crawl and its link depth (0 for the start URLs).
 */
@EqualsAndHashCode
@ToString
public final class CrawlTarget {
    /**
     * Equality covers url and depth, so the same URL at two depths makes two different targets.
     */
    public final String url;
    public final int depth;

    public CrawlTarget(String url, int depth) {
        this.url = url;
        this.depth = depth;
    }
}
