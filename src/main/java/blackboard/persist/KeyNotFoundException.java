package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when no object exists for the key that was asked for.
 */
@PublicAPI
public class KeyNotFoundException extends PersistenceException
{
  private static final long serialVersionUID = 4325097413548290341L;

  /**
   * Id.assertIsSet throws this form, with a fixed message, when an id is not set.
   */
  public KeyNotFoundException( String msg )
  {
    super( msg );
  }

  public KeyNotFoundException( Throwable nestedException )
  {
    super( nestedException );
  }

  public KeyNotFoundException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }
}
