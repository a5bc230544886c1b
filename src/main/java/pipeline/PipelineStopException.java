package pipeline;

/**
 * Thrown by a pipeline stage to drop the current row.
 */
public class PipelineStopException extends RuntimeException {

    /**
     * Unchecked, so a stage can throw it from process without declaring it; the message never
     * varies.
     */
    public PipelineStopException() {
        super("Pipeline stopped");
    }
}
