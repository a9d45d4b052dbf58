/*
 * Runs CSV text through batch operations and checks what they stored. The helper run wraps a data
 * type and its extra info in options, builds an operation and feeds it a reader over the text;
 * each test then reads the operation's results or reloads rows from the database. Every test first
 * runs the user and course feeds, then the enrolment feed that names those rows. Names get a
 * nanoTime suffix so each run makes new rows. The third test changes the context to a plain user
 * and calls the class setup's start again in a finally block, so later tests get back the context
 * that start gives.
 */
package blackboard.platform.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.batch.course.BatchCourse;
import blackboard.platform.batch.enroll.BatchEnrollment;
import blackboard.platform.batch.enroll.BatchEnrollmentExtraInfo;
import blackboard.platform.batch.feed.BatchFeedFactory;
import blackboard.platform.batch.user.BatchUser;
import blackboard.platform.batch.user.BatchUserExtraInfo;
import blackboard.platform.batch.userenroll.BatchUserEnrollment;
import blackboard.platform.batch.userenroll.BatchUserEnrollmentExtraInfo;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.DataType;

import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSV feeds create users and update a stored one, create a course and enrol a stored user in
 * the chosen role and a new user through the batch entity helpers; a short row is reported as an
 * error while the other rows go in.
 */
public class BatchOperationTest
{
  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  /**
   * Extras may be null, as the course feeds and the third test pass. BatchFeedFactory picks the
   * feed for the operation and the reader, and execute consumes it. The operation is returned so
   * callers can read getResults after the feed has run.
   */
  private static BatchOperation run(DataType type, Object extras, String csv) throws Exception
  {
    BatchOptions options = new BatchOptions(type);
    options.setExtraInfo(extras);
    BatchOperation op = new BatchOperation(options);
    op.execute(BatchFeedFactory.getInstance(op, new StringReader(csv)));
    return op;
  }

  @Test
  public void feedsCreateUpdateAndEnrol() throws Exception
  {
    // Keeps the last six digits of nanoTime; a time ending in 123456789 gives the prefix bt456789,
    // and the users become bt456789a, bt456789b and so on.
    String u = "bt" + (System.nanoTime() % 1000000L);
    BatchUserExtraInfo userExtras = new BatchUserExtraInfo(Id.UNSET_ID);
    // The middle row has two fields where the others have five, so it is the row expected to fail
    // while the first and third rows go in.
    BatchOperation users = run(BatchUser.DATA_TYPE, userExtras,
        u + "a,Doe,Ann,ann@example.org,secret\n" + "broken,row\n" + u + "b,Roe,Bob,bob@example.org,secret\n");
    // A created row may be reported as a success or as a warning, so the two created users are
    // counted across both lists.
    assertEquals(2, users.getResults().getSuccesses().size() + users.getResults().getWarnings().size());
    assertEquals(1, users.getResults().getErrors().size());
    // Row numbers count from one; the short row is the second line of the text, so the error
    // carries 2.
    assertEquals(2, users.getResults().getErrors().get(0).getLineNumber());

    // Same user name as the first row but a new family name and email, so the feed updates the
    // stored user instead of adding one.
    BatchOperation update = run(BatchUser.DATA_TYPE, userExtras, u + "a,Dane,Ann,ann.dane@example.org,secret\n");
    assertEquals(1, update.getResults().getSuccesses().size());
    // heavy load: read from the database, not the user cache
    User ann = UserDbLoader.Default.getInstance().loadByUserName(u + "a", null, true);
    assertEquals("Dane", ann.getFamilyName());
    assertEquals("ann.dane@example.org", ann.getEmailAddress());

    // Two columns, course id then title; the course feed takes no extra info.
    run(BatchCourse.DATA_TYPE, null, "C" + u + ",Batch course\n");
    Course course = CourseDbLoader.Default.getInstance().loadByCourseId("C" + u);
    assertEquals("Batch course", course.getTitle());

    // The extras name the target course for every row. Each row carries the user's fields plus a
    // role: Bob already exists from the first feed, while Cy is new and is created by this feed.
    BatchOperation enrol = run(BatchUserEnrollment.DATA_TYPE, new BatchUserEnrollmentExtraInfo(course.getId(), false),
        u + "b,Roe,Bob,bob@example.org,secret,INSTRUCTOR\n" + u + "c,Coe,Cy,cy@example.org,secret,STUDENT\n");
    User bob = UserDbLoader.Default.getInstance().loadByUserName(u + "b");
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), bob.getId());
    assertEquals(CourseMembership.Role.INSTRUCTOR, cm.getRole());
    // the feed reports in the words of the batch_tools bundle, not its keys
    assertTrue(enrol.getResults().getSuccesses().get(0).get_message().startsWith("User " + u + "b enrolled with the role Instructor."));
    User cy = UserDbLoader.Default.getInstance().loadByUserName(u + "c");
    // Cy did not exist before this feed, so this checks that the user was created and enrolled in
    // one pass.
    assertEquals(CourseMembership.Role.STUDENT,
        CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), cy.getId()).getRole());
  }

  @Test
  public void availabilityOfOneEnrolmentRowLeavesTheNextUserAlone() throws Exception
  {
    String u = "ba" + (System.nanoTime() % 1000000L);
    run(BatchUser.DATA_TYPE, new BatchUserExtraInfo(Id.UNSET_ID),
        u + "a,Doe,Ann,ann@example.org,secret\n" + u + "b,Roe,Bob,bob@example.org,secret\n");
    run(BatchCourse.DATA_TYPE, null, "C" + u + ",Batch course\n");
    User bob = UserDbLoader.Default.getInstance().loadByUserName(u + "b", null, true);
    // Bob is made unavailable at system level before the enrolment feed runs.
    bob.setIsAvailable(false);
    UserDbPersister.Default.getInstance().persist(bob);

    // the first row sets the system availability, the second leaves the column out
    BatchOperation enrol = run(BatchEnrollment.DATA_TYPE, new BatchEnrollmentExtraInfo(false),
        "C" + u + "," + u + "a,STUDENT,Y\n" + "C" + u + "," + u + "b,STUDENT\n");
    assertEquals(2, enrol.getResults().getSuccesses().size());
    // Bob's row follows Ann's, so this checks that Ann's availability value does not carry over to
    // the next row.
    assertFalse(UserDbLoader.Default.getInstance().loadByUserName(u + "b", null, true).getIsAvailable());
  }

  @Test
  public void uploaderWhoIsNoAdministratorEnrolsNoAdministrator() throws Exception
  {
    String u = "bn" + (System.nanoTime() % 1000000L);
    // A single user with no letter suffix, who is used below as the uploader.
    run(BatchUser.DATA_TYPE, new BatchUserExtraInfo(Id.UNSET_ID), u + ",Doe,Ann,ann@example.org,secret\n");
    run(BatchCourse.DATA_TYPE, null, "C" + u + ",Batch course\n");
    User ann = UserDbLoader.Default.getInstance().loadByUserName(u);
    ContextManager cMgr = ContextManagerFactory.getInstance();
    // Clears the context that start set up, so the next call's context stands alone.
    cMgr.purgeContext();
    // The context keeps the default virtual host but makes Ann, a plain user, the current user;
    // the other arguments are left null.
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), null, ann.getId(),
                    null, null);
    BatchOperation enrol;
    try
    {
      // a feed run without extra info: the user of the row is not cached
      enrol = run(BatchEnrollment.DATA_TYPE, null, "C" + u + ",administrator,STUDENT\n");
    }
    finally
    {
      // Runs even if the feed throws, so the next test does not start under Ann's context.
      TestProgram.start();
    }
    // The row asks to enrol the user named administrator; the test expects it to be rejected as
    // one error, with nothing enrolled.
    assertEquals(0, enrol.getResults().getSuccesses().size());
    assertEquals(1, enrol.getResults().getErrors().size());
  }
}
