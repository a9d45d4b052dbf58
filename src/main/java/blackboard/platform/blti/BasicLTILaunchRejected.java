/*
 * Unchecked exception that carries a launch rejection message in its own field.
 */
package blackboard.platform.blti;

public class BasicLTILaunchRejected extends RuntimeException
{
  private static final long serialVersionUID = 4988745740638257674L;
  private String _rejectionMessage;

  /**
   * The message is not passed to RuntimeException, so read it with getRejectionMessage.
   */
  public BasicLTILaunchRejected(String rejectionMessage)
  {
    _rejectionMessage = rejectionMessage;
  }

  public String getRejectionMessage()
  {
    return _rejectionMessage;
  }
}
