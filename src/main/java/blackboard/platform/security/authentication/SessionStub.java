package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * The platform session of one request, as the authentication modules use it: attach a user to
 * it, detach the user again, and read its key.
 */
public class SessionStub
{
  private final BbSession _session;

  public SessionStub(HttpServletRequest request)
  {
    // Looked up once at construction; every later call acts on this same session object.
    _session = BbSessionManagerServiceFactory.getInstance().getSession(request);
  }

  public long getSessionKey()
  {
    return _session.getBbSessionKey();
  }

  public void associateSessionWithUser(String userName) throws BbAuthenticationFailedException, BbSecurityException
  {
    User user;
    try
    {
      // Any failure of the lookup, of whatever kind, is reported as an authentication failure with
      // the original as cause.
      user = UserDbLoader.Default.getInstance().loadByUserName(userName);
    }
    catch (Exception e)
    {
      throw new BbAuthenticationFailedException(e);
    }
    // Reached only after the user was loaded, so a failed lookup never authenticates the session.
    BbSessionManagerServiceExFactory.getInstance().authenticateSession(user, _session);
  }

  public void disassociateCurrentSessionAndUser()
  {
    BbSessionManagerServiceExFactory.getInstance().logoutSession(_session);
  }
}
