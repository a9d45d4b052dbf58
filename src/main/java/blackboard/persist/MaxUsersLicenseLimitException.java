package blackboard.persist;

/**
 * Thrown when adding a user would go beyond the number of users the licence allows.
 */
public class MaxUsersLicenseLimitException extends PersistenceException
{
  private static final long serialVersionUID = -2290140561348113937L;

  /**
   * The cause is kept with the licence message so the underlying failure is not lost.
   */
  public MaxUsersLicenseLimitException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }
}
