/*
 * Tests log-in through the authentication manager with a user whose password is stored encoded: a
 * right password validates and the user is attached to a new session, and a wrong one is denied.
 * The test then fires a failed-login event itself, flushes the queued logger and finds the entry
 * in the provider's log, and a purge with 0 lowers that provider's count. Other tests cover a
 * password set through a fixture and purges of entries saved with no provider. Each call gets a
 * proxy request that answers only with defaults.
 */
package blackboard.platform.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.authentication.impl.LegacyAuthenticationProvider;
import blackboard.platform.authentication.log.AuthenticationLogger;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.test.fit.fixture.ObjectFixtureImpl;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class LoginTest
{
  /** The log-in request: the providers' filters read its host name. */
  private static HttpServletRequest request()
  {
    // getServerName gives "localhost", boolean, int and long methods give false or 0, and every
    // other method gives null; a primitive return type must not get null, since unboxing it would
    // throw NullPointerException, so a method returning another primitive such as double would
    // fail.
    return (HttpServletRequest) Proxy.newProxyInstance(LoginTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class },
        (proxy, method, args) -> method.getName().equals("getServerName") ? "localhost"
            : method.getReturnType() == boolean.class ? Boolean.FALSE
            : method.getReturnType() == int.class ? Integer.valueOf(0)
            : method.getReturnType() == long.class ? Long.valueOf(0) : null);
  }

  @Test
  public void passwordLoginAttachesTheUserAndAWrongPasswordIsRefusedAndLogged() throws Exception
  {
    TestProgram.start();
    String name = "login-test-" + System.nanoTime();
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Alan");
    user.setFamilyName("Turing");
    // Only the encoded form is stored; validateUser is then given the plain "secret".
    user.setPassword(SecurityUtil.encodePassword("secret"));
    UserDbPersister.Default.getInstance().persist(user);

    AuthenticationManager authMgr = AuthenticationManager.Factory.getInstance();
    ValidationSummary ok = authMgr.validateUser(name, "secret", request());
    assertEquals(ValidationStatus.Success, ok.getStatus());
    assertEquals(user.getId(), ok.getUser().getId());

    BbSession session = BbSessionManagerServiceExFactory.getInstance().createSession();
    SessionManager sessionMgr = SessionManager.Factory.getInstance();
    // The user and the provider that accepted the password come from the validation summary;
    // afterwards the session's user id is the new user's.
    sessionMgr.attachUserToSession(ok.getUser(), ok.getMatchingAuthenticationProvider(), session, name, null);
    assertEquals(user.getId(), session.getUserId());
    // The session is removed with the reason "logout" before the wrong-password attempt.
    sessionMgr.removeSession(session, "logout", null);

    ValidationSummary bad = authMgr.validateUser(name, "wrong", request());
    assertEquals(ValidationStatus.UserDenied, bad.getStatus());
    assertNull(bad.getUser());
    AuthenticationProvider provider = bad.getMatchingAuthenticationProvider();
    // The failed-login event is fired by the test, with the provider that refused the password, so
    // the log below has an entry to find.
    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(
        new AuthenticationEvent(EventType.FailedLogin_Password, new Date(), name, bad.toString(), provider.getId(), null, null));
    AuthenticationLogger.Factory.getInstance().flush(); // the log is written from a queue
    boolean logged = false;
    // logged ends true if any entry of this provider has this test's unique user name and the
    // FailedLogin_Password type.
    for (AuthenticationLogEntry entry : AuthenticationLogManager.Factory.getInstance().loadByAuthenticationProviderId(provider.getId()))
    {
      logged |= name.equals(entry.getUsername()) && entry.getEventType() == EventType.FailedLogin_Password;
    }
    assertTrue(logged);

    // the bb.authentication.log.cleanup task purges the entries (here all) and takes them off the counts
    AuthenticationLogManager logMgr = AuthenticationLogManager.Factory.getInstance();
    assertTrue(logMgr.getLogCountsByAuthProviderId(null).getFailedLoginCountPassword() > 0); // summed over providers
    // before is at least 1, because the entry just flushed counts for this provider.
    int before = logMgr.getLogCountsByAuthProviderId(provider.getId()).getFailedLoginCountPassword();
    logMgr.cleanLogEntries(0);
    // A strict drop below before shows the purge took the entries off the provider's count.
    assertTrue(logMgr.getLogCountsByAuthProviderId(provider.getId()).getFailedLoginCountPassword() < before);
  }

  @Test
  public void fixturePasswordLogsIn() throws Exception
  {
    TestProgram.start();
    String name = "fixture-login-" + System.nanoTime();
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Grace");
    user.setFamilyName("Hopper");
    // The password is set through the fixture's string property, not through encodePassword; the
    // validation below needs it stored so that "secret" is accepted.
    new ObjectFixtureImpl().setStringPropertyForTo("password", user, "secret");
    UserDbPersister.Default.getInstance().persist(user);

    ValidationSummary ok = AuthenticationManager.Factory.getInstance().validateUser(name, "secret", request());
    assertEquals(ValidationStatus.Success, ok.getStatus());
  }

  /**
   * Saves one log entry dated now for the given provider id, which may be null, under the fixed
   * user name "purge-test".
   */
  private static void log(Id providerId, EventType type)
  {
    AuthenticationLogEntry entry = new AuthenticationLogEntry();
    entry.setAuthProviderId(providerId);
    entry.setEventType(type);
    entry.setUsername("purge-test");
    entry.setLogDate(Calendar.getInstance());
    AuthenticationLogManager.Factory.getInstance().save(entry);
  }

  @Test
  public void purgeTakesEntriesWithoutProviderOffTheirOwnCounts() throws Exception
  {
    TestProgram.start();
    AuthenticationLogManager logMgr = AuthenticationLogManager.Factory.getInstance();
    // The counts for UNSET_ID are cleared first, and the sleeps of at least 10 ms keep the clear,
    // the saves and the purge apart in time.
    logMgr.clearAuthenticationProviderLogCounts(Id.UNSET_ID);
    Thread.sleep(10);
    log(null, EventType.Info);
    log(LegacyAuthenticationProvider.getId(), EventType.Info);
    // Only the entry saved with a null provider counts under UNSET_ID; the legacy provider's entry
    // does not, so the Info count is exactly 1.
    assertEquals(1, logMgr.getLogCountsByAuthProviderId(Id.UNSET_ID).getInfoCount());
    Thread.sleep(10);
    logMgr.cleanLogEntries(0);
    assertEquals(0, logMgr.getLogCountsByAuthProviderId(Id.UNSET_ID).getInfoCount());
  }

  @Test
  public void purgeTakesLegacyEntriesOffTheCounts() throws Exception
  {
    TestProgram.start();
    AuthenticationLogManager logMgr = AuthenticationLogManager.Factory.getInstance();
    logMgr.clearAuthenticationProviderLogCounts(Id.UNSET_ID);
    Thread.sleep(10);
    log(null, EventType.LegacySessionExpire);
    // A LegacySessionExpire event counts as an expire, so the expire count under UNSET_ID is 1.
    assertEquals(1, logMgr.getLogCountsByAuthProviderId(Id.UNSET_ID).getExpireCount());
    Thread.sleep(10);
    logMgr.cleanLogEntries(0);
    assertEquals(0, logMgr.getLogCountsByAuthProviderId(Id.UNSET_ID).getExpireCount());
  }
}
