package blackboard.platform.messagequeue;

/**
 * A failure to connect to, send to or receive from a message queue.
 */
public class MessageQueueException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessageQueueException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * With no message given, the message becomes the cause's toString(), or null when the cause is
   * null.
   */
  public MessageQueueException(Throwable cause)
  {
    super(cause);
  }
}
