package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationManager;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManagerEx;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.ValidationSummary;
import blackboard.platform.session.BbSession;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for username/password logins; a single shared instance is obtained through Factory.
 */
public class AuthenticationWorkflowHelper
{
  public static IFactory<? extends AuthenticationWorkflowHelper> Factory = SingletonFactory
      .getFactory(AuthenticationWorkflowHelper.class);

  /**
   * Outcome of processLogin; only the helper can set its fields, so callers see it read-only.
   */
  public static class LoginResult
  {
    private boolean _loginSuccessful;
    private User _user;
    private String _message;

    public boolean isLoginSuccessful()
    {
      return _loginSuccessful;
    }

    public User getUser()
    {
      return _user;
    }

    public String getMessage()
    {
      return _message;
    }

    private void setLoginSuccessful(boolean loginSuccessful)
    {
      _loginSuccessful = loginSuccessful;
    }

    private void setUser(User user)
    {
      _user = user;
    }

    private void setMessage(String message)
    {
      _message = message;
    }
  }

  /**
   * Delegates to the provider manager; the helper adds no logic of its own.
   */
  public boolean isUsingLegacyAuth()
  {
    AuthenticationProviderManagerEx apm = AuthenticationProviderManagerEx.Factory.getInstance();
    return apm.isUsingLegacyAuth();
  }

  /**
   * Returns true if every enabled authentication provider is an enabled username/password provider, so that
   * {@link #processLogin(String, String, HttpServletRequest, HttpServletResponse)} can handle the login.
   *
   * @return true if processLogin can be used
   */
  public boolean supportsProcessLogin()
  {
    AuthenticationProviderManagerEx apm = AuthenticationProviderManagerEx.Factory.getInstance();
    int enabledCnt = apm.loadEnabledAuthenticationProviders().size();
    int enabledUserPassCnt = apm.loadUserPassAuthenticationProviders(true).size();
    // Comparing counts assumes the user/pass set is a subset of the enabled set; if both are zero
    // this still returns true.
    if (enabledCnt == enabledUserPassCnt)
    {
      return true;
    }
    return false;
  }

  /**
   * This will attempt to login the user with the provided username and password, using all enabled authentication
   * providers. On success an authenticated session is created; on failure a failed login event is fired.
   *
   * @param username
   *          The username to be authenticated.
   * @param password
   *          The password to be authenticated.
   * @param request
   *          The HttpServletRequest.
   * @param response
   *          The HttpServletResponse.
   * @return The result of the attempted login.
   */
  public LoginResult processLogin(String username, String password, HttpServletRequest request,
      HttpServletResponse response)
  {
    SessionManagerEx sessionManager = SessionManagerEx.Factory.getInstance();
    AuthenticationManager authManager = AuthenticationManager.Factory.getInstance();

    // The summary string is taken once and reused for the session log message or the failure
    // event.
    ValidationSummary authSummary = authManager.validateUser(username, password, request);
    String summaryString = authSummary.toString();
    AuthenticationProvider provider = authSummary.getMatchingAuthenticationProvider();

    LoginResult loginResult = new LoginResult();

    // Success alone is not enough; a missing user is treated as a failed login.
    if (authSummary.getStatus() == ValidationStatus.Success && authSummary.getUser() != null)
    {
      User user = authSummary.getUser();
      sessionManager.createAuthenticatedSession(request, response, user, provider, summaryString);
      loginResult.setLoginSuccessful(true);
      loginResult.setUser(user);
      loginResult.setMessage(null);
    }
    else
    {
      String message = authSummary.getMessage();
      if (StringUtil.isEmpty(message))
      {
        // Falls back to a generic invalid-credentials message so the caller always gets non-empty
        // text on failure.
        message = BundleUtil.getMessage("security", "auth.impl.invalid.credentials");
      }
      // UserDenied means the user was found but the password was rejected; every other failure
      // status is reported as a username failure.
      EventType eventType = (authSummary.getStatus() == ValidationStatus.UserDenied) ? EventType.FailedLogin_Password
          : EventType.FailedLogin_Username;
      // Fetches an unauthenticated session so the failure event can carry one even though no login
      // happened.
      BbSession session = sessionManager.getSession(request, response);
      AuthenticationEvent authEvent = new AuthenticationEvent(eventType, new Date(),
          authSummary.getAttemptedUsername(), summaryString,
          (provider != null) ? provider.getId() : Id.UNSET_ID, session, request);
      AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);

      loginResult.setLoginSuccessful(false);
      loginResult.setUser(null);
      loginResult.setMessage(message);
    }

    return loginResult;
  }

}
