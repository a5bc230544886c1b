package com.syvifen.scraper.data;

import budget.CpuBudget;

/**
 * A single stage of a {@link Pipeline}.
 *
 * @param <K> data item type the stage processes
 */
public interface PipelineStage<K> {

    /**
     * Takes the item's index, the item and a CPU budget, and returns the item passed to the next
     * stage.
     */
    K process(int idx, K data, CpuBudget budget);
}
