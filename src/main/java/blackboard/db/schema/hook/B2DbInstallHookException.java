package blackboard.db.schema.hook;

/**
 * Exception thrown when a DB installation hook encounters an error
 */
public class B2DbInstallHookException extends Exception {

    private static final long serialVersionUID = -2500843174687640140L;

    /**
     * Carries only a message; use the cause overloads to keep the underlying failure.
     */
    public B2DbInstallHookException(String message) {
        super(message);
    }

    public B2DbInstallHookException(String message, Throwable cause) {
        super(message, cause);
    }

    public B2DbInstallHookException(Throwable cause) {
        super(cause);
    }

}
