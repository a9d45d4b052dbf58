package blackboard.platform.contentsystem.service;

/**
 * Utility class to fetch the extended Content System API.
 */
public class ContentSystemServiceExFactory
{
  /**
   * Get an instance of {@link ContentSystemServiceEx}.
   *
   * @return The registered ContentSystemService, which implements the extended interface.
   */
  public static final ContentSystemServiceEx getInstance()
  {
    // A null instance passes the cast as null; any other service that does not implement
    // ContentSystemServiceEx throws ClassCastException.
    return (ContentSystemServiceEx) ContentSystemServiceFactory.getInstance();
  }
}
