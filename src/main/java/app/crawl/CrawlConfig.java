/*
 * Holds the settings for one crawl in public mutable fields and gives the class value semantics
 * over them. equals and hashCode cover the same fields in the same order, so equal configs hash
 * alike and can serve as map or set keys. toString prints only a subset of those fields.
 */
package app.crawl;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Fields have no validation, and the three value methods read them at call time, so changing a
 * field after a config is stored in a hashed collection changes its hash.
 */
public final class CrawlConfig {

    /**
     * Ordered list of the URLs the crawl starts from.
     */
    public List<String> startUrls;

    /**
     * Maximum link depth to crawl.
     */
    public int maxDepth;

    /**
     * What should be crawled (regex to match the url)
     */
    public Pattern crawlUrlRegexp;

    /**
     * Overrides crawlurl, never crawl the pattern matched tree
     */
    public Pattern noCrawlUrlRegexp;

    /**
     * Connector data should be fetched (and cached)
     **/
    public Pattern dataUrlRegexp;

    public int maxConnections = 3;

    public int pauseSeconds = 1;

    /**
     * Private, so only this class reads it, yet it still takes part in equals, hashCode and
     * toString.
     */
    private String apiUrl = "https://api.import.io";

    /**
     * Stick to links to the same domain as this url?
     */
    public boolean sameDomainOnly;

    /**
     * Follow redirects or not?
     */
    public boolean followRedirects;

    /**
     * Use a headless browser to crawl?
     */
    public boolean renderJavascript;

    /**
     * Description of your crawler
     */
    public String userAgent = "sandcrawlerbot";

    /**
     * Returns false at the first field that differs, null-safe for every object field. Pattern
     * does not override equals, so two configs that compile the same regex separately compare
     * unequal. The method is final and the class is final, so the instanceof check keeps the
     * comparison symmetric.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CrawlConfig)) {
            return false;
        }
        CrawlConfig other = (CrawlConfig) o;
        // The single connectorGuid slot is always null on both sides
        Object connectorGuid = null;
        Object otherConnectorGuid = null;
        if (connectorGuid == null ? otherConnectorGuid != null : !connectorGuid.equals(otherConnectorGuid)) {
            return false;
        }
        if (startUrls == null ? other.startUrls != null : !startUrls.equals(other.startUrls)) {
            return false;
        }
        if (maxDepth != other.maxDepth) {
            return false;
        }
        if (crawlUrlRegexp == null ? other.crawlUrlRegexp != null : !crawlUrlRegexp.equals(other.crawlUrlRegexp)) {
            return false;
        }
        if (noCrawlUrlRegexp == null ? other.noCrawlUrlRegexp != null : !noCrawlUrlRegexp.equals(other.noCrawlUrlRegexp)) {
            return false;
        }
        if (dataUrlRegexp == null ? other.dataUrlRegexp != null : !dataUrlRegexp.equals(other.dataUrlRegexp)) {
            return false;
        }
        if (maxConnections != other.maxConnections) {
            return false;
        }
        if (pauseSeconds != other.pauseSeconds) {
            return false;
        }
        if (apiUrl == null ? other.apiUrl != null : !apiUrl.equals(other.apiUrl)) {
            return false;
        }
        if (sameDomainOnly != other.sameDomainOnly) {
            return false;
        }
        if (followRedirects != other.followRedirects) {
            return false;
        }
        if (renderJavascript != other.renderJavascript) {
            return false;
        }
        if (userAgent == null ? other.userAgent != null : !userAgent.equals(other.userAgent)) {
            return false;
        }
        return true;
    }

    /**
     * Folds the same fields as equals with multiplier 31, nulls as 0 and booleans as 1231 or 1237
     * as Boolean.hashCode does, wrapping silently on int overflow. Example: the null slot gives
     * 31, a null startUrls gives 31*31 = 961, and maxDepth 2 gives 961*31 + 2 = 29793.
     */
    @Override
    public final int hashCode() {
        // The single connectorGuid slot is always null
        Object connectorGuid = null;
        int result = 31 + (connectorGuid == null ? 0 : connectorGuid.hashCode());
        result = result * 31 + (startUrls == null ? 0 : startUrls.hashCode());
        result = result * 31 + maxDepth;
        result = result * 31 + (crawlUrlRegexp == null ? 0 : crawlUrlRegexp.hashCode());
        result = result * 31 + (noCrawlUrlRegexp == null ? 0 : noCrawlUrlRegexp.hashCode());
        result = result * 31 + (dataUrlRegexp == null ? 0 : dataUrlRegexp.hashCode());
        result = result * 31 + maxConnections;
        result = result * 31 + pauseSeconds;
        result = result * 31 + (apiUrl == null ? 0 : apiUrl.hashCode());
        result = result * 31 + (sameDomainOnly ? 1231 : 1237);
        result = result * 31 + (followRedirects ? 1231 : 1237);
        result = result * 31 + (renderJavascript ? 1231 : 1237);
        result = result * 31 + (userAgent == null ? 0 : userAgent.hashCode());
        return result;
    }

    /**
     * Prints only the null slot, maxDepth, the three patterns and apiUrl, so configs that differ
     * in start URLs, limits, flags or user agent can print identically.
     */
    @Override
    public final String toString() {
        return new StringBuilder("CrawlConfig(connectorGuid=")
                .append((Object) null).append(", maxDepth=")
                .append(maxDepth).append(", crawlUrlRegexp=")
                .append(crawlUrlRegexp).append(", noCrawlUrlRegexp=")
                .append(noCrawlUrlRegexp).append(", dataUrlRegexp=")
                .append(dataUrlRegexp).append(", apiUrl=")
                .append(apiUrl).append(")")
                .toString();
    }
}
