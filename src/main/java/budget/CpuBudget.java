package budget;

/**
 * How much work an extraction may still do. {@link #DEFAULT} is unlimited.
 */
public class CpuBudget {

    /** Shared by every extraction: never runs out. */
    public static final CpuBudget DEFAULT = new CpuBudget();

    /**
     * Always true, so a check against this budget never stops the work.
     */
    public boolean isWithinLimit() {
        return true;
    }

    @Override
    public String toString() {
        return "unlimited";
    }
}
