package timing;

import budget.CpuBudget;

/**
 * A budget of wall-clock time, started when created.
 */
public class Stopwatch extends CpuBudget {

    /**
     * Set at construction, so the time allowed runs from creation.
     */
    private final long start = System.nanoTime();
    private final long limitNanos;

    /** @param limitNanos the time allowed, in nanoseconds */
    public Stopwatch(long limitNanos) {
        this.limitNanos = limitNanos;
    }

    @Override
    public boolean isWithinLimit() {
        // Comparing the elapsed difference, rather than a deadline, stays correct if nanoTime
        // wraps around.
        return System.nanoTime() - start < limitNanos;
    }

    @Override
    public String toString() {
        // Integer division truncates: 1999999 ns shows as 1 ms.
        return (System.nanoTime() - start) / 1000000 + " of " + limitNanos / 1000000 + " ms";
    }
}
