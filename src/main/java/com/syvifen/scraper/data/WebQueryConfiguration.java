/*
 * Lombok bean gathering a web query's settings: playback, query type (HTML unless set), 404
 * handling, one or several named scrapers and the properties that hold URLs.
 */
package com.syvifen.scraper.data;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WebQueryConfiguration {
    private static final ImmutableList<String> defaultUrlProperties = ImmutableList.of("_url");

    public static final String CRAWLER_USER_AGENT = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://crawler.example)";
    public static final String LOCAL_CRAWLER_USER_AGENT = "Mozilla/5.0 (compatible; Googlebot/2.1)";
    public static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0";

    private Playback playback;
    private Scraper.QueryType queryType = Scraper.QueryType.HTML;
    private boolean http404TheSameAsNoResults;
    private Scraper extraction;
    private Map<String, Scraper> extractions;
    /**
     * Every instance starts with the shared immutable list, so adding to it throws unless a new
     * list is set first.
     */
    private List<String> urlProperties = defaultUrlProperties;
    private int version;
}
