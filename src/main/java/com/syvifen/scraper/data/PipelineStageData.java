/*
 * Pairs two XPath lists, plain and lazy-image, in an object whose fields are final and set only in
 * the constructor, and equals, hashCode and toString cover both lists.
 */
package com.syvifen.scraper.data;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.xml.xpath.XPathExpression;

/**
 * The fields cannot be reassigned, but the lists are held by reference, so changes made to them
 * through the constructor arguments or the getters still show through.
 */
public class PipelineStageData {

    /**
     * May be null: the constructor does not check it, and equals and hashCode treat null
     * separately.
     */
    private final List<XPathExpression> resolvedXPaths;
    private final List<XPathExpression> resolvedLazyImageXPaths;

    public List<XPathExpression> getResolvedXPaths() {
        return resolvedXPaths;
    }

    public List<XPathExpression> getResolvedLazyImageXPaths() {
        return resolvedLazyImageXPaths;
    }

    /**
     * Two instances match only when both lists match null-safely, element by element, in order.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PipelineStageData)) return false;
        final PipelineStageData other = (PipelineStageData) o;
        if (!other.canEqual(this)) return false;
        final Object this$resolvedXPaths = this.getResolvedXPaths();
        final Object other$resolvedXPaths = other.getResolvedXPaths();
        if (this$resolvedXPaths == null ? other$resolvedXPaths != null : !this$resolvedXPaths.equals(other$resolvedXPaths))
            return false;
        final Object this$resolvedLazyImageXPaths = this.getResolvedLazyImageXPaths();
        final Object other$resolvedLazyImageXPaths = other.getResolvedLazyImageXPaths();
        if (this$resolvedLazyImageXPaths == null ? other$resolvedLazyImageXPaths != null : !this$resolvedLazyImageXPaths.equals(other$resolvedLazyImageXPaths))
            return false;
        return true;
    }

    public boolean canEqual(Object other) {
        return other instanceof PipelineStageData;
    }

    /**
     * With both lists null the hash is (1 * 31 + 0) * 31 + 0 = 961; with both lists empty it is
     * (31 + 1) * 31 + 1 = 993.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        final Object $resolvedXPaths = this.getResolvedXPaths();
        result = result * PRIME + ($resolvedXPaths == null ? 0 : $resolvedXPaths.hashCode());
        final Object $resolvedLazyImageXPaths = this.getResolvedLazyImageXPaths();
        result = result * PRIME + ($resolvedLazyImageXPaths == null ? 0 : $resolvedLazyImageXPaths.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PipelineStageData(resolvedXPaths=" + this.getResolvedXPaths() + ", resolvedLazyImageXPaths=" + this.getResolvedLazyImageXPaths() + ")";
    }

    /**
     * The annotation names the parameters in order for bean tools that build instances through
     * this constructor; both lists are stored unchanged.
     */
    @ConstructorProperties({"resolvedXPaths", "resolvedLazyImageXPaths"})
    public PipelineStageData(List<XPathExpression> resolvedXPaths, List<XPathExpression> resolvedLazyImageXPaths) {
        this.resolvedXPaths = resolvedXPaths;
        this.resolvedLazyImageXPaths = resolvedLazyImageXPaths;
    }
}
