/*
 * Holds playback settings as a mutable bean: a start url, prerequest and pagination request lists,
 * browser action lists for the main run and for login, JavaScript switches and a whitelist string,
 * HTTP and HTML flags, pagination XPaths as strings, a page limit, a content type and two further
 * flags. Field initializers set a fresh instance to url about:blank, JavaScript disabled both for
 * login and in general, maxPages 1, and every other field null or false. equals, hashCode and
 * toString cover every field, including the deprecated type.
 */
package com.syvifen.scraper.data;

import java.util.List;

/**
 * The playback configuration.
 */
public class Playback {

    /**
     * Deprecated but still part of equals, hashCode and toString, so two instances that differ
     * only here are unequal.
     */
    @Deprecated
    private Scraper.QueryType type;

    private List<String> prerequests;

    /**
     * Starts as about:blank rather than null; setUrl(null) stores null, which equals and hashCode
     * handle as their null case.
     */
    private String url = "about:blank";

    /**
     * Compared as a list, so equality needs equal BrowserAction objects in the same order.
     */
    private List<BrowserAction> browserActions;

    private List<BrowserAction> loginBrowserActions;

    private List<String> paginationRequests;

    /**
     * Both of these start true while javascriptDisabledForLastAction starts false; enabling
     * JavaScript needs an explicit setter call with false.
     */
    private boolean javascriptDisabledForLogin = true;
    private boolean javascriptDisabled = true;
    private boolean javascriptDisabledForLastAction;

    /**
     * Kept as a single string; null and an empty string are different values for equals.
     */
    private String javascriptWhitelist;

    private boolean http10;
    private boolean fixHtml;

    /**
     * Held as raw strings, unlike the compiled XPathExpression lists in CompiledScraper.
     */
    private List<String> paginationXPaths;

    /**
     * Starts at 1 rather than 0; no check keeps it positive.
     */
    private int maxPages = 1;

    private String contentType;

    private boolean privileged;

    private boolean crawler;

    @Deprecated
    public Scraper.QueryType getType() {
        return type;
    }

    public List<String> getPrerequests() {
        return prerequests;
    }

    public String getUrl() {
        return url;
    }

    public List<BrowserAction> getBrowserActions() {
        return browserActions;
    }

    public List<BrowserAction> getLoginBrowserActions() {
        return loginBrowserActions;
    }

    public List<String> getPaginationRequests() {
        return paginationRequests;
    }

    public boolean isJavascriptDisabledForLogin() {
        return javascriptDisabledForLogin;
    }

    public boolean isJavascriptDisabled() {
        return javascriptDisabled;
    }

    public boolean isJavascriptDisabledForLastAction() {
        return javascriptDisabledForLastAction;
    }

    public String getJavascriptWhitelist() {
        return javascriptWhitelist;
    }

    public boolean isHttp10() {
        return http10;
    }

    public boolean isFixHtml() {
        return fixHtml;
    }

    public List<String> getPaginationXPaths() {
        return paginationXPaths;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    public boolean isCrawler() {
        return crawler;
    }

    @Deprecated
    public void setType(Scraper.QueryType type) {
        this.type = type;
    }

    public void setPrerequests(List<String> prerequests) {
        this.prerequests = prerequests;
    }

    /**
     * Accepts any string, including null, with no format check.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setBrowserActions(List<BrowserAction> browserActions) {
        this.browserActions = browserActions;
    }

    public void setLoginBrowserActions(List<BrowserAction> loginBrowserActions) {
        this.loginBrowserActions = loginBrowserActions;
    }

    public void setPaginationRequests(List<String> paginationRequests) {
        this.paginationRequests = paginationRequests;
    }

    public void setJavascriptDisabledForLogin(boolean javascriptDisabledForLogin) {
        this.javascriptDisabledForLogin = javascriptDisabledForLogin;
    }

    public void setJavascriptDisabled(boolean javascriptDisabled) {
        this.javascriptDisabled = javascriptDisabled;
    }

    public void setJavascriptDisabledForLastAction(boolean javascriptDisabledForLastAction) {
        this.javascriptDisabledForLastAction = javascriptDisabledForLastAction;
    }

    public void setJavascriptWhitelist(String javascriptWhitelist) {
        this.javascriptWhitelist = javascriptWhitelist;
    }

    public void setHttp10(boolean http10) {
        this.http10 = http10;
    }

    public void setFixHtml(boolean fixHtml) {
        this.fixHtml = fixHtml;
    }

    public void setPaginationXPaths(List<String> paginationXPaths) {
        this.paginationXPaths = paginationXPaths;
    }

    /**
     * No validation: zero or negative values are stored as given.
     */
    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPrivileged(boolean privileged) {
        this.privileged = privileged;
    }

    public void setCrawler(boolean crawler) {
        this.crawler = crawler;
    }

    /**
     * Compares all seventeen fields in declaration order, reference fields null-safely and flags
     * and maxPages with !=, and returns false at the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Playback)) return false;
        final Playback other = (Playback) o;
        // Lets a subclass that overrides canEqual refuse equality with a plain Playback in both
        // directions.
        if (!other.canEqual(this)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$prerequests = this.getPrerequests();
        final Object other$prerequests = other.getPrerequests();
        if (this$prerequests == null ? other$prerequests != null : !this$prerequests.equals(other$prerequests))
            return false;
        final Object this$url = this.getUrl();
        final Object other$url = other.getUrl();
        if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
        final Object this$browserActions = this.getBrowserActions();
        final Object other$browserActions = other.getBrowserActions();
        if (this$browserActions == null ? other$browserActions != null : !this$browserActions.equals(other$browserActions))
            return false;
        final Object this$loginBrowserActions = this.getLoginBrowserActions();
        final Object other$loginBrowserActions = other.getLoginBrowserActions();
        if (this$loginBrowserActions == null ? other$loginBrowserActions != null : !this$loginBrowserActions.equals(other$loginBrowserActions))
            return false;
        final Object this$paginationRequests = this.getPaginationRequests();
        final Object other$paginationRequests = other.getPaginationRequests();
        if (this$paginationRequests == null ? other$paginationRequests != null : !this$paginationRequests.equals(other$paginationRequests))
            return false;
        // The three JavaScript flags are compared one by one, so instances that differ only in the
        // last-action flag are unequal.
        if (this.isJavascriptDisabledForLogin() != other.isJavascriptDisabledForLogin()) return false;
        if (this.isJavascriptDisabled() != other.isJavascriptDisabled()) return false;
        if (this.isJavascriptDisabledForLastAction() != other.isJavascriptDisabledForLastAction()) return false;
        final Object this$javascriptWhitelist = this.getJavascriptWhitelist();
        final Object other$javascriptWhitelist = other.getJavascriptWhitelist();
        if (this$javascriptWhitelist == null ? other$javascriptWhitelist != null : !this$javascriptWhitelist.equals(other$javascriptWhitelist))
            return false;
        if (this.isHttp10() != other.isHttp10()) return false;
        if (this.isFixHtml() != other.isFixHtml()) return false;
        final Object this$paginationXPaths = this.getPaginationXPaths();
        final Object other$paginationXPaths = other.getPaginationXPaths();
        if (this$paginationXPaths == null ? other$paginationXPaths != null : !this$paginationXPaths.equals(other$paginationXPaths))
            return false;
        // maxPages is a primitive, so a fresh instance and one with setMaxPages(1) compare equal
        // here.
        if (this.getMaxPages() != other.getMaxPages()) return false;
        final Object this$contentType = this.getContentType();
        final Object other$contentType = other.getContentType();
        if (this$contentType == null ? other$contentType != null : !this$contentType.equals(other$contentType))
            return false;
        if (this.isPrivileged() != other.isPrivileged()) return false;
        if (this.isCrawler() != other.isCrawler()) return false;
        return true;
    }

    public boolean canEqual(Object other) {
        return other instanceof Playback;
    }

    /**
     * Combines fields as result * 31 + fieldHash in the same order as equals, with null adding 0
     * and overflow wrapping.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 0 : $type.hashCode());
        final Object $prerequests = this.getPrerequests();
        result = result * PRIME + ($prerequests == null ? 0 : $prerequests.hashCode());
        final Object $url = this.getUrl();
        result = result * PRIME + ($url == null ? 0 : $url.hashCode());
        final Object $browserActions = this.getBrowserActions();
        result = result * PRIME + ($browserActions == null ? 0 : $browserActions.hashCode());
        final Object $loginBrowserActions = this.getLoginBrowserActions();
        result = result * PRIME + ($loginBrowserActions == null ? 0 : $loginBrowserActions.hashCode());
        final Object $paginationRequests = this.getPaginationRequests();
        result = result * PRIME + ($paginationRequests == null ? 0 : $paginationRequests.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; a fresh instance
        // adds 1231 here and 1231 on the next line, then 1237 for the last-action flag.
        result = result * PRIME + (this.isJavascriptDisabledForLogin() ? 1231 : 1237);
        result = result * PRIME + (this.isJavascriptDisabled() ? 1231 : 1237);
        result = result * PRIME + (this.isJavascriptDisabledForLastAction() ? 1231 : 1237);
        final Object $javascriptWhitelist = this.getJavascriptWhitelist();
        result = result * PRIME + ($javascriptWhitelist == null ? 0 : $javascriptWhitelist.hashCode());
        result = result * PRIME + (this.isHttp10() ? 1231 : 1237);
        result = result * PRIME + (this.isFixHtml() ? 1231 : 1237);
        final Object $paginationXPaths = this.getPaginationXPaths();
        result = result * PRIME + ($paginationXPaths == null ? 0 : $paginationXPaths.hashCode());
        // maxPages is added as its raw value, so the default of 1 adds 1 after the multiply.
        result = result * PRIME + this.getMaxPages();
        final Object $contentType = this.getContentType();
        result = result * PRIME + ($contentType == null ? 0 : $contentType.hashCode());
        result = result * PRIME + (this.isPrivileged() ? 1231 : 1237);
        result = result * PRIME + (this.isCrawler() ? 1231 : 1237);
        return result;
    }

    /**
     * Prints every field through its getter, including the deprecated type, and null fields print
     * as null.
     */
    @Override
    public String toString() {
        return "Playback(type=" + this.getType() + ", prerequests=" + this.getPrerequests() + ", url=" + this.getUrl() + ", browserActions=" + this.getBrowserActions() + ", loginBrowserActions=" + this.getLoginBrowserActions() + ", paginationRequests=" + this.getPaginationRequests() + ", javascriptDisabledForLogin=" + this.isJavascriptDisabledForLogin() + ", javascriptDisabled=" + this.isJavascriptDisabled() + ", javascriptDisabledForLastAction=" + this.isJavascriptDisabledForLastAction() + ", javascriptWhitelist=" + this.getJavascriptWhitelist() + ", http10=" + this.isHttp10() + ", fixHtml=" + this.isFixHtml() + ", paginationXPaths=" + this.getPaginationXPaths() + ", maxPages=" + this.getMaxPages() + ", contentType=" + this.getContentType() + ", privileged=" + this.isPrivileged() + ", crawler=" + this.isCrawler() + ")";
    }
}
