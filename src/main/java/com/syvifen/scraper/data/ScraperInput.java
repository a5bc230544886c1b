/*
 * Lombok bean carrying the base URL and result window for a scrape.
 */
package com.syvifen.scraper.data;

import java.net.URL;

import lombok.Data;

@Data
public class ScraperInput {
    private URL baseURL;
    private int offset;
    private int maxResults;
    @Deprecated
    private boolean trySingleFirst = false;
}
