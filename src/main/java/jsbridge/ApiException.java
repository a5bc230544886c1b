package jsbridge;

/**
 * A bridge call that failed: unknown method, arguments that do not convert, or an exception
 * thrown by the API method. The message is what the page's callback receives as its error.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        // Falls back to toString(), e.g. "java.lang.NullPointerException", so the page never gets
        // a null message.
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
