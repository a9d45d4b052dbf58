package blackboard.platform.nautilus;

/**
 * Thrown when a distributor cannot deliver notifications.
 */
public class DistributionException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked. The throws clause on postNotifications only documents it.
   */
  public DistributionException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
