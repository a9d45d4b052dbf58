package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Trusts the user name that the web server in front of the application authenticated (the remote
 * user, or a request header named by {@link #getRemoteUserKey()}).
 */
public class ExternalAuthModule extends BaseAuthenticationModule
{
  private static final String EXTERNAL_AUTH_TYPE = "web_server";

  @Override
  public String getAuthType()
  {
    return EXTERNAL_AUTH_TYPE;
  }

  @Override
  public boolean isExternalAuth()
  {
    return true;
  }

  /**
   * @return the request header carrying the user name, or null to use the request's remote user
   */
  protected String getRemoteUserKey()
  {
    return null;
  }

  /**
   * @return true to fall back to the own password check when the web server gave no user
   */
  protected boolean getErrorFallbackToBb()
  {
    return false;
  }

  /**
   * @return true to fall back to the own password check when the user is unknown here
   */
  protected boolean getUserNotFoundFallbackToBb()
  {
    return false;
  }

  @Override
  public String doAuthenticate(HttpServletRequest request, HttpServletResponse response)
      throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    String key = getRemoteUserKey();
    // With no header key the container's remote user is used; otherwise the header value is used
    // as given.
    String userName = key == null ? request.getRemoteUser() : request.getHeader(key);
    // A missing or empty name either falls back to the own password check or fails as missing
    // credentials.
    if (StringUtil.isEmpty(userName))
    {
      if (getErrorFallbackToBb())
      {
        return super.doAuthenticate(request, response);
      }
      throw new BbCredentialsNotFoundException();
    }
    User user;
    try
    {
      user = UserDbLoader.Default.getInstance().loadByUserName(userName);
    }
    catch (Exception e)
    {
      // A failed lookup is treated like an unknown user.
      user = null;
    }
    if (user == null)
    {
      if (getUserNotFoundFallbackToBb())
      {
        return super.doAuthenticate(request, response);
      }
      throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));
    }
    // The name from the web server or header is returned unchanged.
    return userName;
  }
}
