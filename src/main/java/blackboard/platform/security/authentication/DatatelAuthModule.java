package blackboard.platform.security.authentication;

/**
 * Colleague (Datatel) single sign-on: the portal in front passes the authenticated user name in
 * a request header.
 */
public class DatatelAuthModule extends ExternalAuthModule
{
  private static final String DATATEL_AUTH_TYPE = "datatel";

  @Override
  public String getAuthType()
  {
    return DATATEL_AUTH_TYPE;
  }

  @Override
  protected String getRemoteUserKey()
  {
    // Header carrying the user name. Returning it makes the parent read this header instead of the
    // remote user.
    return "datatel-user-name";
  }
}
