package errors;

import java.sql.SQLException;

/**
 * The crawl store could not be opened.
 */
public class CrawlException extends RuntimeException {
    public CrawlException(SQLException cause) {
        // This wrapper is unchecked. Its message is the SQLException's toString().
        super(cause);
    }
}
