package blackboard.platform.listmanager.service;

/**
 * A failure to load, save or materialise a list.
 */
public class ListManagementException extends RuntimeException
{
  /**
   * The class is unchecked, so the manager interfaces need no throws clause for it.
   */
  private static final long serialVersionUID = 1L;

  public ListManagementException(String message)
  {
    super(message);
  }

  public ListManagementException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
