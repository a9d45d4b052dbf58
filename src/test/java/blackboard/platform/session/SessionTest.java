/*
 * Creates and authenticates sessions for new users through BbSessionManagerServiceEx and checks
 * how SessionInvalidationTask and the session lookups treat them. The first test ages a session by
 * a day in the sessions table and expects the task to delete it and its content-system folder. The
 * second expects a task initialised from an empty TaskDescriptor to keep a session that was just
 * used. The third checks that the file-server session hash finds no session through loadSession.
 */
package blackboard.platform.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.platform.session.impl.SessionInvalidationTask;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

public class SessionTest
{
  @Test
  public void sessionKeepsItsUserAndExpires() throws Exception
  {
    TestProgram.start();
    String name = "session-test-" + System.nanoTime();
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Ken");
    user.setFamilyName("Thompson");
    UserDbPersister.Default.getInstance().persist(user);
    // The user is reloaded so that its id is the one stored.
    user = UserDbLoader.Default.getInstance().loadById(user.getId());

    BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = mgr.createSession();
    mgr.authenticateSession(user, session);
    // The md5 of the session id is the key for loadSession, the sessions row and the folder name.
    String md5 = session.getBbSessionIdMd5();
    assertEquals(user.getId(), mgr.loadSession(md5, false, false).getUserId());
    // the session's folder in the content system goes with it
    DocumentManagerEx docs = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // Creates a folder named by the session's md5 under /session. It must be gone once the session
    // expires.
    docs.createFolder("/session", md5);

    // the session was last used a day ago, longer than any inactivity timeout
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    // Moves only this session's timestamp back by a day, so only it looks stale to the
    // invalidation task.
    try (PreparedStatement stmt = con.prepareStatement(
        "UPDATE sessions SET timestamp = timestamp - interval '1 day' WHERE md5 = ?"))
    {
      stmt.setString(1, md5);
      stmt.executeUpdate();
    }
    finally
    {
      cm.releaseConnection(con);
    }
    // Runs the task without init. Both the session and its folder must be gone afterwards.
    new SessionInvalidationTask().execute();
    assertNull(mgr.loadSession(md5, false, false));
    assertFalse(docs.resourceExists("/session/" + md5));
  }

  @Test
  public void taskWithoutInvalidPropertyKeepsActiveSessions() throws Exception
  {
    TestProgram.start();
    User user = CourseEnrollmentTest.newUser("session-kept-" + System.nanoTime());

    BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = mgr.createSession();
    mgr.authenticateSession(user, session);
    // a task configured without the "invalid" property keeps a session that was just used
    SessionInvalidationTask task = new SessionInvalidationTask();
    // An empty descriptor carries no task properties.
    task.init(new TaskDescriptor());
    task.execute();
    // The session was used only moments ago, so it must still load.
    assertNotNull(mgr.loadSession(session.getBbSessionIdMd5(), false, false));
  }

  @Test
  public void fileServerHashIsNoSessionCookie() throws Exception
  {
    TestProgram.start();
    User user = CourseEnrollmentTest.newUser("session-file-" + System.nanoTime());

    BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = mgr.createSession();
    mgr.authenticateSession(user, session);
    String fileMd5 = session.getBbFileServerSessionIdMd5();
    // The file-server hash is a separate key that the session DAO's own lookup does find.
    assertNotNull(SessionDAO.Factory.getInstance().loadFileServerSession(fileMd5));
    // as a normal or secure session cookie the file-server hash finds no session
    assertNull(mgr.loadSession(fileMd5, false, false));
    assertNull(mgr.loadSession(fileMd5, true, false));
  }
}
