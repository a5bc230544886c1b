/*
 * Keeps pipeline stages in an ArrayList in the order they are appended; length reports the count,
 * and getStages returns that same list.
 */
package com.syvifen.scraper.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered series of stages.
 *
 * @param <K> data item type the pipeline accepts
 */
public class Pipeline<K> {

    private final List<PipelineStage<K>> stages;

    /**
     * capacity only sizes the backing ArrayList at the start and is not a limit; a negative value
     * makes ArrayList throw IllegalArgumentException.
     */
    public Pipeline(int capacity) {
        stages = new ArrayList<>(capacity);
    }

    public void appendStage(PipelineStage<K> stage) {
        stages.add(stage);
    }

    public int length() {
        return stages.size();
    }

    /**
     * Returns the live list, so callers can add or remove stages directly.
     */
    public List<PipelineStage<K>> getStages() {
        return this.stages;
    }

    /**
     * Stages are compared in order by their own equals; because generics are erased, two empty
     * pipelines of different element types compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Pipeline)) return false;
        final Pipeline<?> other = (Pipeline<?>) o;
        if (!other.canEqual(this)) return false;
        final Object this$stages = this.getStages();
        final Object other$stages = other.getStages();
        if (this$stages == null ? other$stages != null : !this$stages.equals(other$stages)) return false;
        return true;
    }

    public boolean canEqual(Object other) {
        return other instanceof Pipeline;
    }

    /**
     * The hash changes with every appendStage; an empty pipeline hashes to 31 * 1 + 1 = 32, since
     * an empty List hashes to 1.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        final Object $stages = this.getStages();
        result = result * PRIME + ($stages == null ? 0 : $stages.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Pipeline(stages=" + this.getStages() + ")";
    }
}
