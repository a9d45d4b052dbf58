/*
 * Builds a course and its members with ids taken from the clock, sends course messages with
 * Message.send, and reads them back through fresh MessageBox instances, so each check sees stored
 * state rather than objects the test still holds. Three tests switch the course to relational mode
 * first. They cover reading and moving a message, a message to oneself, and a recipient outside
 * the course. The last test sets the course registry to flat-file mode, checks that the database
 * holds no message, migrates, and restores the registry value in finally.
 */
package blackboard.data.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.migration.FlatFileToRelationalCourseMessageMigrator;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * In a course that keeps its messages in the database, a message sent to a member is read
 * from the member's inbox and moved to a personal folder; in a course set to flat-file storage a
 * message is stored and read back in files, then migrated into the database.
 */
public class CourseMessageTest
{
  /**
   * Persists a user whose user name, batch uid and family name are all the given name, then enrols
   * that user in the course with the role; callers pass a clock-based name so that runs do not
   * clash.
   */
  private static User member( Course course, String name, CourseMembership.Role role ) throws Exception
  {
    User user = new User();
    user.setUserName( name );
    user.setBatchUid( name );
    user.setGivenName( "Ada" );
    user.setFamilyName( name );
    UserDbPersister.Default.getInstance().persist( user );
    CourseMembership cm = new CourseMembership();
    cm.setCourseId( course.getId() );
    cm.setUserId( user.getId() );
    cm.setRole( role );
    CourseMembershipDbPersister.Default.getInstance().persist( cm );
    return user;
  }

  @Test
  public void messageIsSentReadAndMoved() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString( System.nanoTime() );
    Course course = new Course();
    course.setCourseId( "MSG" + suffix );
    course.setBatchUid( "MSG" + suffix );
    course.setTitle( "Messages" );
    CourseDbPersister.Default.getInstance().persist( course );
    User teacher = member( course, "t" + suffix, CourseMembership.Role.INSTRUCTOR );
    User student = member( course, "s" + suffix, CourseMembership.Role.STUDENT );
    new PersistenceFactoryBuilder().setCourseToRelationalMode( course.getId() );

    Message message = Message.createMessage( MessageBox.initMessageBox( teacher, course ) );
    message.setSubject( "Quiz moved" );
    message.setBody( new FormattedText( "The quiz is on Friday.", FormattedText.Type.PLAIN_TEXT ) );
    message.setToList( Collections.singletonList( student ) );
    message.send();

    MessageBox box = MessageBox.initMessageBox( student, course );
    MessageFolder inbox = box.getInboxFolder();
    // A newly sent message counts as unread, and the count is exactly one because the course is
    // new.
    assertEquals( 1, inbox.getUnreadMessageCount() );
    Message received = inbox.getMessageList().get( 0 );
    assertEquals( "Quiz moved", received.getSubject() );
    assertEquals( "The quiz is on Friday.", received.getBody().getText() );

    MessageFolder kept = box.createPersonalFolder( "Kept" );
    // The move takes the source folder as well as the target; the fresh boxes below check that the
    // move was stored, leaving the inbox empty and one message in the personal folder, which is
    // looked up again by name.
    received.move( inbox, kept );
    assertEquals( 0, MessageBox.initMessageBox( student, course ).getInboxFolder().getMessageList().size() );
    assertEquals( 1, MessageBox.initMessageBox( student, course ).getFolder( kept.getName() ).getMessageList().size() );
  }

  @Test
  public void bothCopiesOfAMessageToOneselfMoveToTheSameFolder() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString( System.nanoTime() );
    Course course = new Course();
    course.setCourseId( "MSS" + suffix );
    course.setBatchUid( "MSS" + suffix );
    course.setTitle( "Own messages" );
    CourseDbPersister.Default.getInstance().persist( course );
    User teacher = member( course, "st" + suffix, CourseMembership.Role.INSTRUCTOR );
    new PersistenceFactoryBuilder().setCourseToRelationalMode( course.getId() );

    Message message = Message.createMessage( MessageBox.initMessageBox( teacher, course ) );
    message.setSubject( "Reminder" );
    message.setBody( new FormattedText( "Grade the essays.", FormattedText.Type.PLAIN_TEXT ) );
    // The teacher sends the message to themself, so a copy appears both in the inbox and in the
    // sent folder, and each copy is moved separately below.
    message.setToList( Collections.singletonList( teacher ) );
    message.send();

    MessageBox box = MessageBox.initMessageBox( teacher, course );
    MessageFolder kept = box.createPersonalFolder( "Kept" );
    box.getInboxFolder().getMessageList().get( 0 ).move( box.getInboxFolder(), kept );
    box.getSentFolder().getMessageList().get( 0 ).move( box.getSentFolder(), kept );
    // A fresh box is loaded so the folders are read from storage, not from the box that made the
    // moves.
    box = MessageBox.initMessageBox( teacher, course );
    // After both moves the sent folder is empty, and the personal folder holds one message, not
    // two: the two copies end up as a single entry.
    assertEquals( 0, box.getSentFolder().getMessageList().size() );
    assertEquals( 1, box.getFolder( kept.getName() ).getMessageList().size() );
  }

  @Test
  public void recipientWhoIsNotAMemberIsSkipped() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString( System.nanoTime() );
    Course course = new Course();
    course.setCourseId( "MSN" + suffix );
    course.setBatchUid( "MSN" + suffix );
    course.setTitle( "Mixed receivers" );
    CourseDbPersister.Default.getInstance().persist( course );
    User teacher = member( course, "nt" + suffix, CourseMembership.Role.INSTRUCTOR );
    User student = member( course, "ns" + suffix, CourseMembership.Role.STUDENT );
    // The outsider is persisted as a user but never enrolled in the course.
    User outsider = new User();
    outsider.setUserName( "no" + suffix );
    outsider.setBatchUid( "no" + suffix );
    outsider.setGivenName( "Ada" );
    outsider.setFamilyName( "Outside" );
    UserDbPersister.Default.getInstance().persist( outsider );
    new PersistenceFactoryBuilder().setCourseToRelationalMode( course.getId() );

    Message message = Message.createMessage( MessageBox.initMessageBox( teacher, course ) );
    message.setSubject( "Room change" );
    message.setBody( new FormattedText( "Room 12.", FormattedText.Type.PLAIN_TEXT ) );
    // The non-member comes first in the list, so skipping it must not stop delivery to the student
    // after it.
    message.setToList( Arrays.asList( outsider, student ) );
    message.send();

    assertEquals( 1, MessageBox.initMessageBox( student, course ).getInboxFolder().getMessageList().size() );
    // The send still succeeds: the student gets one copy and the sender keeps exactly one sent
    // message.
    assertEquals( 1, MessageBox.initMessageBox( teacher, course ).getSentFolder().getMessageList().size() );
  }

  @Test
  public void flatFileMessageIsReadThenMigrated() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString( System.nanoTime() );
    Course course = new Course();
    course.setCourseId( "MSF" + suffix );
    course.setBatchUid( "MSF" + suffix );
    course.setTitle( "Flat messages" );
    CourseDbPersister.Default.getInstance().persist( course );
    User teacher = member( course, "ft" + suffix, CourseMembership.Role.INSTRUCTOR );
    User student = member( course, "fs" + suffix, CourseMembership.Role.STUDENT );
    PersistenceFactoryBuilder builder = new PersistenceFactoryBuilder();
    // The course's current registry value, or null when it is unset, is saved so that finally can
    // put it back even if an assertion fails.
    String before = CourseRegistryUtil.getString( course.getId(), PersistenceFactoryBuilder.COURSE_MESSAGES_PERSISTENCE_TYPE, null );
    try
    {
      CourseRegistryUtil.setString( course.getId(), PersistenceFactoryBuilder.COURSE_MESSAGES_PERSISTENCE_TYPE,
                                    PersistenceFactoryBuilder.FLAT_FILE );
      // Flat-file mode is read from the registry key that was just written.
      assertTrue( builder.isFlatFileMode( course.getId() ) );

      Message message = Message.createMessage( MessageBox.initMessageBox( teacher, course ) );
      message.setSubject( "Notes" );
      message.setBody( new FormattedText( "Read chapter two.", FormattedText.Type.PLAIN_TEXT ) );
      message.setToList( Collections.singletonList( student ) );
      message.send();

      MessageFolder inbox = MessageBox.initMessageBox( student, course ).getInboxFolder();
      assertEquals( 1, inbox.getMessageList().size() );
      assertEquals( "Notes", inbox.getMessageList().get( 0 ).getSubject() );
      // The message was delivered through files, so the database holds no message for the course.
      assertEquals( 0, CourseMessageDAO.get().loadAllMessagesByCourseId( course.getId() ).size() );

      // The migrator takes the string course id, not the Id object; afterwards the course is no
      // longer in flat-file mode, and the message reads back with the same subject and body.
      new FlatFileToRelationalCourseMessageMigrator().migrate( Collections.singleton( course.getCourseId() ) );
      assertFalse( builder.isFlatFileMode( course.getId() ) );
      List<Message> migrated = MessageBox.initMessageBox( student, course ).getInboxFolder().getMessageList();
      assertEquals( 1, migrated.size() );
      assertEquals( "Notes", migrated.get( 0 ).getSubject() );
      assertEquals( "Read chapter two.", migrated.get( 0 ).getBody().getText() );
    }
    finally
    {
      // Restores the saved value, which may be null.
      CourseRegistryUtil.setString( course.getId(), PersistenceFactoryBuilder.COURSE_MESSAGES_PERSISTENCE_TYPE, before );
    }
  }
}
