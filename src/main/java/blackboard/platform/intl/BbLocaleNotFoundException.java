package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a locale is asked for that the system does not have.
 */
@PublicAPI
public class BbLocaleNotFoundException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked; negotiateLocale catches it and falls back to the user's locale.
   */
  public BbLocaleNotFoundException( String msg )
  {
    super( msg );
  }
}
