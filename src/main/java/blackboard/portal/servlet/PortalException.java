package blackboard.portal.servlet;

/**
 * Failure while building what a portal page shows.
 */
public class PortalException
extends Exception
{
  /**
   * A fixed serial version keeps serialized instances readable across rebuilds of the class.
   */
  private static final long serialVersionUID = 5802342117519372364L;

  public PortalException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
