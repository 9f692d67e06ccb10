/*
 * An unchecked exception carrying a message and a cause, so callers need not declare it.
 */
package app.error;

public class AppException extends RuntimeException {
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
