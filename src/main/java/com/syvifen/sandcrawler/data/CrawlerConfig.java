/*
 * Mutable settings bean for one crawl: connector id, start URLs, depth limit, URL template sets,
 * output file and format, connection count, pause, and switches for cookies, canonical links,
 * robots and local mode. Lombok @Data generates accessors and equals/hashCode, and toString prints
 * only the seven fields listed, leaving out URL sets, templates and file paths.
 */
package com.syvifen.sandcrawler.data;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(of = {"connectorGuid", "maxDepth", "destination", "connections", "pause", "local", "cookiesEnabled"})
public class CrawlerConfig {

    public enum Destination {
        CSV, JSON
    }

    private UUID connectorGuid;

    private boolean advancedMode;

    private Set<String> startUrls;

    private int maxDepth;

    private Set<String> crawlTemplate;

    private Set<String> noCrawlTemplate;

    private Set<String> dataTemplate;

    private String outputFile;

    private Destination destination;

    private int connections;

    private int pause;

    private String logFile;

    private boolean local;

    private boolean cookiesEnabled;

    private boolean canonicalDisabled;

    private boolean robotsDisabled;

    private String dbDir;

}
