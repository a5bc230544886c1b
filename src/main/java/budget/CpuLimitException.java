package budget;

/**
 * The CPU budget of an extraction is spent.
 */
public class CpuLimitException extends RuntimeException {

    /**
     * Unchecked, so it can leave extraction code that declares no checked exceptions.
     */
    public CpuLimitException() {
        super("CPU limit exceeded");
    }
}
