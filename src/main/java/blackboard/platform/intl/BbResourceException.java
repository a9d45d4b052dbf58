package blackboard.platform.intl;

/**
 * Thrown when a bundle message cannot be formatted with its arguments.
 */
public class BbResourceException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, unlike BbLocaleNotFoundException, so callers must handle a formatting failure.
   */
  public BbResourceException( String msg )
  {
    super( msg );
  }
}
