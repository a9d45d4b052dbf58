package blackboard.data.discussionboard.datamanager;

import blackboard.platform.api.PublicAPI;

/**
 * Exception unique to the Discussionboard.
 */
@PublicAPI
public class DiscussionboardException extends RuntimeException
{
    /**
     * Kept package-private; the value fixes the serialized form, so changing it breaks
     * deserializing instances written under the old value.
     */
    static final long serialVersionUID = -7034897190745766939L;

    /**
     * Constructs a new exception with <code>null</code> as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link Throwable#initCause(java.lang.Throwable)}.
     */
    public DiscussionboardException()
    {
        // Extends RuntimeException, so it is unchecked: methods may throw it without declaring it,
        // and callers are not forced to catch it.
        super();
    }

    /**
     * Constructs a new exception with the specified detail message. The cause
     * is not initialized, and may subsequently be initialized by a call to
     * {@link Throwable#initCause(java.lang.Throwable)}.
     * 
     * 
     * @param message the detail message. The detail message is saved for later
     * retrieval by the {@link Throwable#getMessage()} method.
     */
    public DiscussionboardException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * <p>
     * Note that the detail message associated with <code>cause</code> is <i>not</i> 
     * automatically incorporated into this exception's detail message.
     *  
     * @param message the detail message (which is saved for later
     * retrieval by the {@link Throwable#getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the
     * {@link Throwable#getCause()} method).  (A <tt>null</tt> value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public DiscussionboardException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message 
     * of (cause==null ? null : cause.toString()) (which typically contains the
     * class and detail message of cause).
     *  
     * 
     * @param cause the cause (which is saved for later retrieval by the 
     * {@link Throwable#getCause()} method).  (A <tt>null</tt> value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public DiscussionboardException(Throwable cause)
    {
        super(cause);
    }
}
