/*
 * Queues a post batch enrolment task and waits for the notifications it produces. The test turns
 * notifications on if they are off, then makes a course, two users and a visible gradable column
 * due in two days. It enrols the old user normally and then edits course_users directly, as a
 * batch load would. The task carries the serialized course ids. The test then polls the
 * notification tables for up to 120 rounds of half a second, about a minute, until the DUE
 * recipients are exactly the new user.
 */
package blackboard.platform.batch.enroll;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.impl.NotificationGeneralSettingsDAO;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * The post batch enrolment task, queued for a course whose memberships a batch load wrote, runs the
 * enrolment notification blitz through its message queue: the new student receives the course's due
 * notification and the disabled one no longer does.
 */
public class PostBatchEnrollTest
{
  @Test
  public void queuedTaskBlitzesTheEnrolmentsOfItsCourses() throws Exception
  {
    TestProgram.start();
    // Only writes the admin-level enabled setting when notifications are off; an enabled system is
    // left as it is.
    if ( !InternalNotificationStoreManagerFactory.getInstance().isNotificationsEnabled() )
    {
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.NOTIFICATION_ENABLED.getName(), Boolean.TRUE.toString(),
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    // Up to nine digits of nanoTime, shared by the course id, the batch uid and both user names.
    String n = Long.toString( System.nanoTime() % 1000000000L );
    Course course = new Course();
    course.setCourseId( "PBE" + n );
    course.setBatchUid( "PBE" + n );
    course.setTitle( "Batch enrolled" );
    CourseDbPersister.Default.getInstance().persist( course );
    User old = CourseEnrollmentTest.newUser( "pbeold" + n );
    User fresh = CourseEnrollmentTest.newUser( "pbenew" + n );
    // The old user is enrolled through the normal path, so there is a membership row for the
    // update below to disable.
    CourseEnrollmentTest.enrol( course, old, CourseMembership.Role.STUDENT );
    GradableItem column = new GradableItem();
    column.setCourseId( course.getId() );
    column.setTitle( "Essay" );
    column.setPoints( 10 );
    Calendar due = Calendar.getInstance();
    // A due date two days from now gives the course a due item for the blitz to notify about.
    due.add( Calendar.DAY_OF_MONTH, 2 );
    column.setDueDate( due );
    column.setVisibleToStudents( true );
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItem( column );
    // the batch load writes course_users itself: the new student in, the old one disabled
    new JdbcQueryHelper( "INSERT INTO course_users (pk1, users_pk1, crsmain_pk1, role, available_ind, row_status)"
        + " VALUES (nextval('course_users_seq'), ?, ?, 'S', 'Y', 0)" ).setId( 1, fresh.getId() ).setId( 2, course.getId() )
        .executeUpdate();
    // Only matches the old user's row in this course.
    new JdbcQueryHelper( "UPDATE course_users SET row_status = 2 WHERE users_pk1 = ? AND crsmain_pk1 = ?" )
        .setId( 1, old.getId() ).setId( 2, course.getId() ).executeUpdate();

    Map<String, Object> args = new HashMap<String, Object>();
    // The course ids travel as a set of external id strings; the command-line flag is passed as
    // the string false, not a boolean.
    args.put( "course.ids", new HashSet<String>( Collections.singleton( course.getId().toExternalString() ) ) );
    args.put( "is.command.line", "false" );
    QueueTask task = new QueueTask();
    task.setTitle( "post batch enroll test" );
    task.setType( "B" ); // PostBatchEnrollOperation
    // The whole argument map is serialized into the task's argument field.
    task.setArguments( ObjectSerializer.serializeObject( args ) );
    // The initiator is whichever user start placed in the context.
    task.setInitiatorUserId( ContextManagerFactory.getInstance().getContext().getUserId() );
    QueuedTaskManagerFactory.getInstance().addTask( task );
    String receivers = null;
    // Stops as soon as the joined names equal the new user's name alone. While no rows exist, or
    // while the old user is still listed, the loop keeps waiting.
    for ( int i = 0; i < 120 && !fresh.getUserName().equals( receivers ); i++ )
    {
      Thread.sleep( 500L );
      // string_agg joins the user ids of every R recipient of the course's DUE items, separated by
      // spaces. getFirstString(null) yields null when nothing has been written yet.
      receivers = new JdbcQueryHelper( "SELECT string_agg(u.user_id, ' ') FROM eud_item i JOIN eud_item_recipient r"
          + " ON r.eud_item_pk1 = i.pk1 JOIN users u ON u.pk1 = r.user_pk1 WHERE i.crsmain_pk1 = ? AND i.event_type = 'DUE'"
          + " AND r.type = 'R'" ).setId( 1, course.getId() ).getFirstString( null );
    }
    // Exact equality means the new student is the only recipient; a leftover recipient for the
    // disabled user would add a second name and fail the test.
    assertEquals( fresh.getUserName(), receivers );
  }
}
