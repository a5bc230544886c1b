/*
 * Holds the compiled pieces of one scraper as a mutable bean: four pairs of an XPath list and an
 * AbortablePattern (total results, no results, results, errors), two pipelines over
 * ScraperPipelineData, a multi-results path and the ints ignoreFirst and version. Getters return
 * the stored references and setters store what they are given, so lists and pipelines stay shared
 * with the caller and later changes to them show through here. equals, hashCode and toString read
 * every field through its getter in the same order, so a subclass that overrides a getter changes
 * all three.
 */
package com.syvifen.scraper.data;

import regex.CancellationToken.AbortablePattern;

import java.util.List;

import javax.xml.xpath.XPathExpression;

/**
 * Compiled form of a scraper configuration.
 */
public class CompiledScraper {

    /**
     * Plain mutable holder: every field starts as null, 0 or false until its setter runs, and
     * nothing checks that the XPath lists and the matching AbortablePattern are set together.
     */
    private String resultSetId;
    /**
     * Compared with List.equals, so two scrapers match only when both lists hold equal expressions
     * in the same order; a null list and an empty list do not match.
     */
    private List<XPathExpression> totalResultsXPaths;
    /**
     * Equality and hashing rely on whatever equals and hashCode AbortablePattern defines.
     */
    private AbortablePattern totalResultsRegularExpression;

    /**
     * Same comparison rule as totalResultsXPaths: element by element, in order, with null distinct
     * from empty.
     */
    private List<XPathExpression> noResultsXPaths;
    private AbortablePattern noResultsRegExp;

    /**
     * Like the other XPath lists, equality depends on whatever equals the stored XPathExpression
     * objects define.
     */
    private List<XPathExpression> resultXPaths;
    private AbortablePattern resultRegexp;

    private List<XPathExpression> errorXPaths;
    private AbortablePattern errorRegexp;

    /**
     * Compared through Pipeline.equals, which compares stage lists, so two distinct Pipeline
     * objects with equal stages in equal order make the scrapers equal.
     */
    private Pipeline<ScraperPipelineData> resultPipeline;
    /**
     * Kept separate from resultPipeline; both are checked independently in equals and hashCode,
     * and either may be null.
     */
    private Pipeline<ScraperPipelineData> singleResultPipeline;

    private String multiResultsPath;

    /**
     * Zero until setIgnoreFirst runs; no range check applies, so a negative value is stored and
     * compared as given.
     */
    private int ignoreFirst;

    /**
     * Zero until setVersion runs; it takes part in equality, so two scrapers that differ only in
     * version are unequal.
     */
    private int version;

    public String getResultSetId() {
        return resultSetId;
    }

    /**
     * Returns the stored list itself, so adding to it changes this scraper's equals and hashCode
     * results.
     */
    public List<XPathExpression> getTotalResultsXPaths() {
        return totalResultsXPaths;
    }

    public AbortablePattern getTotalResultsRegularExpression() {
        return totalResultsRegularExpression;
    }

    public List<XPathExpression> getNoResultsXPaths() {
        return noResultsXPaths;
    }

    public AbortablePattern getNoResultsRegExp() {
        return noResultsRegExp;
    }

    public List<XPathExpression> getResultXPaths() {
        return resultXPaths;
    }

    public AbortablePattern getResultRegexp() {
        return resultRegexp;
    }

    public List<XPathExpression> getErrorXPaths() {
        return errorXPaths;
    }

    public AbortablePattern getErrorRegexp() {
        return errorRegexp;
    }

    /**
     * Returns the live Pipeline; appending a stage to it changes this scraper's equality and hash.
     */
    public Pipeline<ScraperPipelineData> getResultPipeline() {
        return resultPipeline;
    }

    public Pipeline<ScraperPipelineData> getSingleResultPipeline() {
        return singleResultPipeline;
    }

    public String getMultiResultsPath() {
        return multiResultsPath;
    }

    public int getIgnoreFirst() {
        return ignoreFirst;
    }

    public int getVersion() {
        return version;
    }

    public void setResultSetId(String resultSetId) {
        this.resultSetId = resultSetId;
    }

    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public void setTotalResultsXPaths(List<XPathExpression> totalResultsXPaths) {
        this.totalResultsXPaths = totalResultsXPaths;
    }

    public void setTotalResultsRegularExpression(AbortablePattern totalResultsRegularExpression) {
        this.totalResultsRegularExpression = totalResultsRegularExpression;
    }

    public void setNoResultsXPaths(List<XPathExpression> noResultsXPaths) {
        this.noResultsXPaths = noResultsXPaths;
    }

    public void setNoResultsRegExp(AbortablePattern noResultsRegExp) {
        this.noResultsRegExp = noResultsRegExp;
    }

    public void setResultXPaths(List<XPathExpression> resultXPaths) {
        this.resultXPaths = resultXPaths;
    }

    public void setResultRegexp(AbortablePattern resultRegexp) {
        this.resultRegexp = resultRegexp;
    }

    public void setErrorXPaths(List<XPathExpression> errorXPaths) {
        this.errorXPaths = errorXPaths;
    }

    public void setErrorRegexp(AbortablePattern errorRegexp) {
        this.errorRegexp = errorRegexp;
    }

    /**
     * Stores the pipeline by reference, so the caller and this scraper share later appendStage
     * calls.
     */
    public void setResultPipeline(Pipeline<ScraperPipelineData> resultPipeline) {
        this.resultPipeline = resultPipeline;
    }

    public void setSingleResultPipeline(Pipeline<ScraperPipelineData> singleResultPipeline) {
        this.singleResultPipeline = singleResultPipeline;
    }

    public void setMultiResultsPath(String multiResultsPath) {
        this.multiResultsPath = multiResultsPath;
    }

    /**
     * No validation: any int, including negative values, is kept.
     */
    public void setIgnoreFirst(int ignoreFirst) {
        this.ignoreFirst = ignoreFirst;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Compares fields in declaration order and stops at the first mismatch, so the result is true
     * only when every reference field matches null-safely and both ints are equal.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut; it also makes equals reflexive when a field's own equals is not.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here without any field
        // access.
        if (!(o instanceof CompiledScraper)) return false;
        final CompiledScraper other = (CompiledScraper) o;
        // Asks the other object whether it accepts this one; a subclass that narrows canEqual then
        // refuses equality in both directions, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$resultSetId = this.getResultSetId();
        final Object other$resultSetId = other.getResultSetId();
        // Null-safe check: two nulls count as equal, one null against a value does not, otherwise
        // the field's own equals decides.
        if (this$resultSetId == null ? other$resultSetId != null : !this$resultSetId.equals(other$resultSetId))
            return false;
        final Object this$totalResultsXPaths = this.getTotalResultsXPaths();
        final Object other$totalResultsXPaths = other.getTotalResultsXPaths();
        if (this$totalResultsXPaths == null ? other$totalResultsXPaths != null : !this$totalResultsXPaths.equals(other$totalResultsXPaths))
            return false;
        final Object this$totalResultsRegularExpression = this.getTotalResultsRegularExpression();
        final Object other$totalResultsRegularExpression = other.getTotalResultsRegularExpression();
        if (this$totalResultsRegularExpression == null ? other$totalResultsRegularExpression != null : !this$totalResultsRegularExpression.equals(other$totalResultsRegularExpression))
            return false;
        final Object this$noResultsXPaths = this.getNoResultsXPaths();
        final Object other$noResultsXPaths = other.getNoResultsXPaths();
        if (this$noResultsXPaths == null ? other$noResultsXPaths != null : !this$noResultsXPaths.equals(other$noResultsXPaths))
            return false;
        final Object this$noResultsRegExp = this.getNoResultsRegExp();
        final Object other$noResultsRegExp = other.getNoResultsRegExp();
        if (this$noResultsRegExp == null ? other$noResultsRegExp != null : !this$noResultsRegExp.equals(other$noResultsRegExp))
            return false;
        final Object this$resultXPaths = this.getResultXPaths();
        final Object other$resultXPaths = other.getResultXPaths();
        if (this$resultXPaths == null ? other$resultXPaths != null : !this$resultXPaths.equals(other$resultXPaths))
            return false;
        final Object this$resultRegexp = this.getResultRegexp();
        final Object other$resultRegexp = other.getResultRegexp();
        if (this$resultRegexp == null ? other$resultRegexp != null : !this$resultRegexp.equals(other$resultRegexp))
            return false;
        final Object this$errorXPaths = this.getErrorXPaths();
        final Object other$errorXPaths = other.getErrorXPaths();
        if (this$errorXPaths == null ? other$errorXPaths != null : !this$errorXPaths.equals(other$errorXPaths))
            return false;
        final Object this$errorRegexp = this.getErrorRegexp();
        final Object other$errorRegexp = other.getErrorRegexp();
        if (this$errorRegexp == null ? other$errorRegexp != null : !this$errorRegexp.equals(other$errorRegexp))
            return false;
        final Object this$resultPipeline = this.getResultPipeline();
        final Object other$resultPipeline = other.getResultPipeline();
        if (this$resultPipeline == null ? other$resultPipeline != null : !this$resultPipeline.equals(other$resultPipeline))
            return false;
        final Object this$singleResultPipeline = this.getSingleResultPipeline();
        final Object other$singleResultPipeline = other.getSingleResultPipeline();
        if (this$singleResultPipeline == null ? other$singleResultPipeline != null : !this$singleResultPipeline.equals(other$singleResultPipeline))
            return false;
        final Object this$multiResultsPath = this.getMultiResultsPath();
        final Object other$multiResultsPath = other.getMultiResultsPath();
        if (this$multiResultsPath == null ? other$multiResultsPath != null : !this$multiResultsPath.equals(other$multiResultsPath))
            return false;
        // Primitive fields are compared with != directly, so no boxing or null case arises.
        if (this.getIgnoreFirst() != other.getIgnoreFirst()) return false;
        if (this.getVersion() != other.getVersion()) return false;
        return true;
    }

    /**
     * A subclass that adds fields should override this to require its own type; equals calls it on
     * the other object to keep the comparison symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof CompiledScraper;
    }

    /**
     * Folds each field in as result * 31 + fieldHash, in the same order equals checks them, with
     * null adding 0 and int arithmetic wrapping silently on overflow; equal scrapers get equal
     * hashes as long as each field type's hashCode agrees with its equals.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        final Object $resultSetId = this.getResultSetId();
        result = result * PRIME + ($resultSetId == null ? 0 : $resultSetId.hashCode());
        final Object $totalResultsXPaths = this.getTotalResultsXPaths();
        result = result * PRIME + ($totalResultsXPaths == null ? 0 : $totalResultsXPaths.hashCode());
        final Object $totalResultsRegularExpression = this.getTotalResultsRegularExpression();
        result = result * PRIME + ($totalResultsRegularExpression == null ? 0 : $totalResultsRegularExpression.hashCode());
        final Object $noResultsXPaths = this.getNoResultsXPaths();
        result = result * PRIME + ($noResultsXPaths == null ? 0 : $noResultsXPaths.hashCode());
        final Object $noResultsRegExp = this.getNoResultsRegExp();
        result = result * PRIME + ($noResultsRegExp == null ? 0 : $noResultsRegExp.hashCode());
        final Object $resultXPaths = this.getResultXPaths();
        result = result * PRIME + ($resultXPaths == null ? 0 : $resultXPaths.hashCode());
        final Object $resultRegexp = this.getResultRegexp();
        result = result * PRIME + ($resultRegexp == null ? 0 : $resultRegexp.hashCode());
        final Object $errorXPaths = this.getErrorXPaths();
        result = result * PRIME + ($errorXPaths == null ? 0 : $errorXPaths.hashCode());
        final Object $errorRegexp = this.getErrorRegexp();
        result = result * PRIME + ($errorRegexp == null ? 0 : $errorRegexp.hashCode());
        final Object $resultPipeline = this.getResultPipeline();
        result = result * PRIME + ($resultPipeline == null ? 0 : $resultPipeline.hashCode());
        final Object $singleResultPipeline = this.getSingleResultPipeline();
        result = result * PRIME + ($singleResultPipeline == null ? 0 : $singleResultPipeline.hashCode());
        final Object $multiResultsPath = this.getMultiResultsPath();
        result = result * PRIME + ($multiResultsPath == null ? 0 : $multiResultsPath.hashCode());
        // Int fields are added as their raw value, so ignoreFirst 2 adds 2 after the multiply by
        // 31.
        result = result * PRIME + this.getIgnoreFirst();
        result = result * PRIME + this.getVersion();
        return result;
    }

    /**
     * Joins each field's own toString, so null fields print as null, lists print in bracket form
     * and pipelines print through Pipeline.toString.
     */
    @Override
    public String toString() {
        return "CompiledScraper(resultSetId=" + this.getResultSetId() + ", totalResultsXPaths=" + this.getTotalResultsXPaths() + ", totalResultsRegularExpression=" + this.getTotalResultsRegularExpression() + ", noResultsXPaths=" + this.getNoResultsXPaths() + ", noResultsRegExp=" + this.getNoResultsRegExp() + ", resultXPaths=" + this.getResultXPaths() + ", resultRegexp=" + this.getResultRegexp() + ", errorXPaths=" + this.getErrorXPaths() + ", errorRegexp=" + this.getErrorRegexp() + ", resultPipeline=" + this.getResultPipeline() + ", singleResultPipeline=" + this.getSingleResultPipeline() + ", multiResultsPath=" + this.getMultiResultsPath() + ", ignoreFirst=" + this.getIgnoreFirst() + ", version=" + this.getVersion() + ")";
    }
}
