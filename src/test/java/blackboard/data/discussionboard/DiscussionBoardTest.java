/*
 * Runs discussion board behaviour end to end on a started test program. Helpers save a board,
 * forums, posts, a course and users enrolled as students, and each test builds its own board so
 * tests never share rows. Tests check threads and replies; per-user read, flag, rating and
 * subscription state; and moving, locking, archiving and deleting posts. They also check counts
 * and dashboard figures, thread trees, forum copies, subscription mail caught by GreenMail,
 * grading attempt status, tags and registry entries. Many tests use ids made by Id.generateId from
 * a nanoTime-derived number rather than saved users and courses. View counts are polled by
 * awaitReadCount, and stateOf treats a missing state row as unread.
 */
package blackboard.data.discussionboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.course.ReplyCountPerUser;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManager;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.data.discussionboard.datamanager.UserMsgStateManagerFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.course.GroupMembershipDbPersister;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * A forum in a course gets a thread and a reply; a reader's read state is kept per user;
 * the thread is moved to another forum and the reply deleted; a reader subscribes to a thread.
 * Opened posts are counted and no longer unread; read, flag, subscription and attachment status
 * read back; a thread subscriber is mailed a new reply; a board's counts, thread view, per-user
 * reply counts and forum status. A thread's read state and lock reach its replies, which count
 * as its children; whether a forum is open to a user; a course's boards with their counts. A forum is
 * copied whole or as its settings; a user's dashboard figures and a forum's and thread's counts; a
 * thread's tree with status and the threads around it; a registry entry removed, archived posts
 * cleared with their labels and an author's posts marked read in a forum.
 */
public class DiscussionBoardTest
{
  /**
   * Saves an available forum on the given board and returns it carrying its saved id, which later
   * posts and loaders use.
   */
  private static Forum forum( Id conferenceId, String title ) throws Exception
  {
    Forum forum = new Forum();
    forum.setConferenceId( conferenceId );
    forum.setTitle( title );
    forum.setIsAvailable( true );
    ForumManagerFactory.getInstance().save( forum );
    return forum;
  }

  /**
   * A null parentId makes the post a thread; otherwise it is a reply under that post. The body is
   * the subject as plain text.
   */
  private static Message post( Id forumId, Id parentId, Id userId, String subject ) throws Exception
  {
    Message message = new Message();
    message.setForumId( forumId );
    message.setParentId( parentId );
    message.setUserId( userId );
    message.setSubject( subject );
    message.setBody( new FormattedText( subject, FormattedText.Type.PLAIN_TEXT ) );
    MessageManagerFactory.getMessageManagerInstance().save( message );
    return message;
  }

  @Test
  public void threadRepliesReadStateMoveAndDelete() throws Exception
  {
    TestProgram.start();
    // n is the nanoTime remainder below 1,000,000,000. The course, author and reader ids use n, n
    // + 1 and n + 2, so author and reader always differ.
    long n = System.nanoTime() % 1000000000L;
    // No course or user is saved for these generated ids in this test; they serve only as keys on
    // the board, the posts and the read state.
    Id courseId = Id.generateId( Course.DATA_TYPE, n );
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Conference conference = new Conference();
    conference.setCourseId( courseId );
    conference.setTitle( "Course board" );
    conference.setIsAvailable( true );
    ConferenceManagerFactory.getInstance().save( conference );
    Forum first = forum( conference.getId(), "Questions" );
    Forum second = forum( conference.getId(), "Archive" );

    Message thread = post( first.getId(), null, author, "When is the exam?" );
    Message reply = post( first.getId(), thread.getId(), reader, "Monday." );
    // loadThreads returns one entry for two posts, because the reply has a parent and is not a
    // thread.
    assertEquals( 1, MessageManagerExFactory.getInstance().loadThreads( first.getId() ).size() );

    UserMsgStateManagerFactory.getInstance().setUserReadStateForMessage( thread.getId(), reader, true );
    assertTrue( UserMsgStateManagerFactory.getInstance().loadByMessageIdAndUserId( thread.getId(), reader ).getReadState() );
    // The author has no state row for the thread yet, so stateOf reads the missing row as false.
    assertFalse( stateOf( thread.getId(), author ) );
    UserMsgStateManagerFactory.getInstance().setUserReadStateForThread( thread.getId(), author, true );
    // Setting read state for the thread as a whole marks its reply read too, for that user.
    assertTrue( stateOf( reply.getId(), author ) );
    thread.setIsThreadLocked( true );
    MessageManagerExFactory.getInstance().saveLifeCycleAndThreadLock( thread );
    // The lock is saved on the thread only, yet the reply loaded back reports it as locked.
    assertTrue( MessageManagerFactory.getMessageManagerInstance().loadById( reply.getId() ).getIsThreadLocked() );

    thread.setForumId( second.getId() );
    // A thread is moved by changing its forum id and saving it; the counts below show it leaving
    // the first forum and arriving in the second.
    MessageManagerFactory.getMessageManagerInstance().save( thread );
    assertEquals( 0, MessageManagerExFactory.getInstance().loadThreads( first.getId() ).size() );
    assertEquals( 1, MessageManagerExFactory.getInstance().loadThreads( second.getId() ).size() );

    MessageDbPersister.Default.getInstance().deleteById( reply.getId() );
    try
    {
      MessageManagerFactory.getMessageManagerInstance().loadById( reply.getId() );
      // This AssertionError is not a KeyNotFoundException, so the catch below does not swallow it,
      // and a reply that still loads fails the test.
      throw new AssertionError( "the reply was not deleted" );
    }
    catch ( KeyNotFoundException expected )
    {
    }
  }

  @Test
  public void forumLoadsWithStatusRatingsAndCounts() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Conference conference = new Conference();
    conference.setCourseId( Id.generateId( Course.DATA_TYPE, n ) );
    conference.setTitle( "Status board" );
    conference.setIsAvailable( true );
    ConferenceManagerFactory.getInstance().save( conference );
    Forum forum = forum( conference.getId(), "Status" );
    Message thread = post( forum.getId(), null, author, "Rate me" );
    Message reply = post( forum.getId(), thread.getId(), author, "Rated" );
    MessageManager manager = MessageManagerFactory.getMessageManagerInstance();

    // With a thread and its reply in the forum, loadAllByForum is expected to return one entry.
    assertEquals( 1, manager.loadAllByForum( forum.getId() ).size() );
    // The reader has no state rows in this forum, so one entry comes back as unread.
    assertEquals( 1, manager.loadUnreadByForum( forum.getId(), reader ).size() );

    UserMsgStateManagerFactory.getInstance().setRating( thread.getId(), reader, 4 );
    UserMsgStateManagerFactory.getInstance().setRating( thread.getId(), author, 2 );
    List<Message> withStatus = MessageDbLoader.Default.getInstance()
        .loadMessagesByForumIdWithStatus( forum.getId(), reader, false, false, false, false );
    // Ratings 4 and 2 from two users average to (4 + 2) / 2 = 3.0 on the thread's status as seen
    // by the reader.
    assertEquals( 3.0f, withStatus.get( 0 ).getMessageStatus().getAverageRating(), 0.001f );
    assertEquals( 1, withStatus.get( 0 ).getMessageStatus().getTotalCount() );

    MessageStatus replyStatus = manager.loadWithStatus( reply.getId(), reader ).getMessageStatus();
    // The ancestor key comes back as a number and is wrapped as a message Id, so it can be
    // compared with the thread's id.
    assertEquals( thread.getId(), Id.generateId( Message.DATA_TYPE, replyStatus.getAncestorPK().longValue() ) );
    assertFalse( replyStatus.getIsRead() );

    // The flags used here are false, true and true; one thread comes back, and its status total is
    // 1.
    List<Message> threads = MessageDbLoader.Default.getInstance()
        .loadTopThreadsWithStatusAndCountsByForumId( forum.getId(), reader, false, true, true );
    assertEquals( 1, threads.size() );
    assertEquals( 1, threads.get( 0 ).getMessageStatus().getTotalCount() );

    UserMsgStateManagerFactory.getInstance().setSubscribedInd( thread.getId(), reader );
    // The subscription is set on the thread but read on the reply, and the reply reports "Y".
    assertEquals( "Y", UserMsgStateManagerFactory.getInstance().getSubscribedInd( reply.getId(), reader ) );
  }

  /**
   * Returns only the board id, since callers only pass it on to the forum helper.
   */
  private static Id conference( Id courseId ) throws Exception
  {
    Conference conference = new Conference();
    conference.setCourseId( courseId );
    conference.setTitle( "Board" );
    conference.setIsAvailable( true );
    ConferenceManagerFactory.getInstance().save( conference );
    return conference.getId();
  }

  /**
   * The nanoTime suffix keeps user names unique across calls. Batch UID and email are derived from
   * the user name, and the student membership made here is the one later tests look up by course
   * and user.
   */
  private static User user( String name, String given, String family, Course course ) throws Exception
  {
    User user = new User();
    user.setUserName( name + System.nanoTime() );
    user.setBatchUid( user.getUserName() );
    user.setGivenName( given );
    user.setFamilyName( family );
    user.setEmailAddress( user.getUserName() + "@example.test" );
    UserDbPersister.Default.getInstance().persist( user );
    CourseMembership membership = new CourseMembership();
    membership.setCourseId( course.getId() );
    membership.setUserId( user.getId() );
    membership.setRole( CourseMembership.Role.STUDENT );
    CourseMembershipDbPersister.Default.getInstance().persist( membership );
    return user;
  }

  /**
   * The course title "History" is what appears at the front of the subscription mail subject
   * checked below.
   */
  private static Course course() throws Exception
  {
    Course course = new Course();
    course.setCourseId( "DB" + System.nanoTime() );
    course.setBatchUid( course.getCourseId() );
    course.setTitle( "History" );
    CourseDbPersister.Default.getInstance().persist( course );
    return course;
  }

  @Test
  public void openedPostsAreCountedAndNoLongerUnread() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Opened" );
    Message first = post( forum.getId(), null, author, "First" );
    Message second = post( forum.getId(), null, author, "Second" );
    MessageManager manager = MessageManagerFactory.getMessageManagerInstance();

    // Both posts are viewed once, then the second is viewed again. The view counts are raised in
    // the background, so each expected value is polled for.
    MessageManagerExFactory.getInstance().recordMessageView( first, reader );
    MessageManagerExFactory.getInstance().recordMessageView( second, reader );
    // Waiting for the count to reach 1 before the second view of the same post lets the test see
    // it move from 1 to 2.
    awaitReadCount( second, reader, 1 );
    MessageManagerExFactory.getInstance().recordMessageView( second, reader );
    awaitReadCount( second, reader, 2 );
    awaitReadCount( first, reader, 1 );
    // Recording a view also leaves the reader's read state set on that post.
    assertTrue( UserMsgStateManagerFactory.getInstance().loadByMessageIdAndUserId( first.getId(), reader ).getReadState() );
    assertEquals( 0, manager.loadUnreadByForum( forum.getId(), reader ).size() );
    // The author never viewed either post through recordMessageView, so both remain unread for the
    // author.
    assertEquals( 2, manager.loadUnreadByForum( forum.getId(), author ).size() );
  }

  @Test
  public void readFlagSubscriptionAndAttachmentStatusReadBack() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Flags" );
    Message thread = post( forum.getId(), null, author, "Flagged" );
    MessageAttachment attachment = new MessageAttachment();
    attachment.setParentMsgId( thread.getId() );
    // Adds an attachment to the thread; the status read back below must then report that the post
    // has an attachment.
    attachment.setFile( new BbFile( "notes.txt", "notes.txt", 10 ) );
    MessageAttachmentDbPersister.Default.getInstance().persist( attachment );
    UserMsgStateManagerFactory.getInstance().setUserReadStateForMessage( thread.getId(), reader, true );
    UserMsgStateManagerFactory.getInstance().setFlag( thread.getId(), reader, true );
    UserMsgStateManagerFactory.getInstance().setSubscribedInd( thread.getId(), reader );

    // The four trailing flags are all false; the first message's status must still report read,
    // flagged, subscribed and attached, for the reader who set them.
    MessageStatus status = MessageDbLoader.Default.getInstance()
        .loadMessagesByForumIdWithStatus( forum.getId(), reader, false, false, false, false ).get( 0 ).getMessageStatus();
    assertTrue( status.getIsRead() );
    assertTrue( status.getIsFlagged() );
    assertTrue( status.getHasSubscription() );
    assertTrue( status.getHasAttachment() );
  }

  @Test
  public void threadSubscriberIsMailedANewReply() throws Exception
  {
    TestProgram.start();
    Course course = course();
    User ann = user( "ann", "Ann", "Archer", course );
    User bob = user( "bob", "Bob", "Baker", course );
    Forum forum = forum( conference( course.getId() ), "Questions" );
    ForumProperties properties = ForumManagerFactory.getInstance().loadPropertiesById( forum.getId() );
    // The forum id is set on the loaded properties again before they are saved.
    properties.setForumId( forum.getId() );
    properties.setAllowThreadSubscribe( true );
    properties.setIncludeMessageInSubscription( false );
    ForumManagerFactory.getInstance().saveProperties( properties );
    Message thread = post( forum.getId(), null, bob.getId(), "Exam date" );
    // Bob subscribes to his own thread, and Ann's reply is the post the mail reports.
    UserMsgStateManagerFactory.getInstance().setSubscribedInd( thread.getId(), bob.getId() );
    Message reply = post( forum.getId(), thread.getId(), ann.getId(), "Monday" );

    // The SMTP port comes from the test.smtp.port system property, with 2525 used when it is
    // unset; the server listens on 127.0.0.1.
    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      // The subscriber list is computed for this forum and reply, then passed straight into the
      // send call with the course.
      ForumManagerExFactory.getInstance().sendSubscriptionEmails( "http://localhost/post", reply, forum, null, null,
          ForumManagerExFactory.getInstance().getSubscribers( forum, reply ), course );
      MimeMessage[] received = server.getReceivedMessages();
      assertEquals( 1, received.length );
      // The subject is built as course title, colon, forum title, dash, reply subject: "History:
      // Questions - Monday".
      assertEquals( "History: Questions - Monday", received[ 0 ].getSubject() );
      // The mail is read as a multipart message whose first body part is plain text.
      String body = (String) ( (javax.mail.Multipart) received[ 0 ].getContent() ).getBodyPart( 0 ).getContent();
      assertTrue( body, body.startsWith( "Ann Archer posted \"Monday\" in the forum Questions." ) );
    }
    finally
    {
      // Stopping in finally frees the port even when an assertion above fails.
      server.stop();
    }
  }

  @Test
  public void boardCountsThreadViewPerUserCountsAndForumStatus() throws Exception
  {
    TestProgram.start();
    Course course = course();
    User ann = user( "ann", "Ann", "Archer", course );
    User bob = user( "bob", "Bob", "Baker", course );
    Id conferenceId = conference( course.getId() );
    Forum forum = forum( conferenceId, "Counts" );
    Message thread = post( forum.getId(), null, ann.getId(), "Exam" );
    Message reply = post( forum.getId(), thread.getId(), bob.getId(), "When?" );
    // The tree is: Ann's thread "Exam" holds Bob's "When?" and Ann's "Room 4", and "When?" holds
    // Ann's "Monday".
    post( forum.getId(), reply.getId(), ann.getId(), "Monday" );
    post( forum.getId(), thread.getId(), ann.getId(), "Room 4" );
    UserMsgStateManagerFactory.getInstance().setUserReadStateForMessage( thread.getId(), bob.getId(), true );
    MessageDbLoader loader = MessageDbLoader.Default.getInstance();

    MessageCounts counts = loader.loadMessageCountsByForumId( forum.getId(), bob.getId() );
    // All four posts are counted for Bob, and only the thread, which he marked read, counts as
    // read.
    assertEquals( 4, counts.getTotalCount() );
    assertEquals( 1, counts.getReadCount() );
    // Counting from Bob's reply covers the reply and its one child "Monday", giving 2.
    assertEquals( 2, loader.loadMessageCountsByThreadId( reply.getId(), bob.getId() ).getTotalCount() );

    List<Message> view = loader.loadMessageThreadWithStatus( thread.getId(), bob.getId(), false, true, false );
    // Each key gives the path of child positions from the thread. layer_0_0_0 is "Monday" under
    // "When?", and layer_0_1 is "Room 4", the thread's second child.
    assertEquals( "[layer_0, layer_0_0, layer_0_0_0, layer_0_1]",
        MessageManagerExFactory.getInstance().reorderTree( view ).keySet().toString() );

    List<String> perUser = new ArrayList<String>();
    for ( ReplyCountPerUser<User> c : MessageManagerFactory.getMessageManagerInstance().loadMessageGroupByUserIdWhereColumnEquals(
        Message.MessageGroupCriteria.Forum, forum.getId(), null, null, null, false, course.getId() ) )
    {
      // Each entry reads as given name, then initial posts, top-level replies and second-level
      // replies.
      perUser.add( c.getData().getGivenName() + " " + c.getInitialPostCount() + "/" + c.getTopLevelReplyCount() + "/"
                   + c.getSecondLevelReplyCount() );
    }
    // Ann has the thread, "Room 4" as a top-level reply and "Monday" as a second-level reply,
    // giving 1/1/1. Bob has only "When?", giving 0/1/0.
    assertEquals( "[Ann 1/1/1, Bob 0/1/0]", perUser.toString() );

    ForumStatus status = ForumDbLoader.Default.getInstance().loadForumsByConferenceIdWithStatus( conferenceId, bob.getId() )
        .get( 0 ).getStatus();
    assertEquals( "Y", status.getBbAttributes().getString( "IsEnabled" ) );
    // Bob's read count is 1, the thread he marked read.
    assertEquals( Integer.valueOf( 1 ), status.getBbAttributes().getInteger( "ReadCount" ) );
    // "Monday" replies to Bob's "When?" and is unread by him, so one unread reply to him is
    // counted.
    assertEquals( Integer.valueOf( 1 ), status.getBbAttributes().getInteger( "UnreadRepliesToMeCount" ) );
    assertTrue( ForumManagerFactory.getInstance().isForumAvailableByUser( forum.getId(), bob.getId() ) );
    Forum closed = forum( conferenceId, "Closed" );
    closed.setIsAvailable( false );
    ForumManagerFactory.getInstance().save( closed );
    // The "Closed" forum, saved unavailable, is left out, so only "Counts" is returned for Bob.
    assertEquals( 1, ForumDbLoader.Default.getInstance().loadEnabledByCourseIdAndUserId( course.getId(), bob.getId() ).size() );

    ConferenceStatus board = ConferenceManagerFactory.getInstance().loadWithStatusByCourseId( course.getId() ).get( 0 ).getStatus();
    // The board has 2 forums ("Counts" and "Closed"), 2 participants (Ann and Bob) and 4 messages,
    // all in "Counts".
    assertEquals( "[2, 2, 4]", "[" + board.getBbAttributes().getInteger( "FORUM_COUNT" ) + ", "
        + board.getBbAttributes().getInteger( "PARTICIPANT_COUNT" ) + ", " + board.getBbAttributes().getInteger( "MSG_COUNT" ) + "]" );
  }

  @Test
  public void forumIsCopiedWholeOrAsItsSettings() throws Exception
  {
    TestProgram.start();
    Course course = course();
    User ann = user( "ann", "Ann", "Archer", course );
    Forum forum = forum( conference( course.getId() ), "Questions" );
    ForumProperties properties = ForumManagerFactory.getInstance().loadPropertiesById( forum.getId() );
    properties.setForumId( forum.getId() );
    properties.setAllowThreadSubscribe( true );
    ForumManagerFactory.getInstance().saveProperties( properties );
    Message thread = post( forum.getId(), null, ann.getId(), "Exam" );
    post( forum.getId(), thread.getId(), ann.getId(), "Monday" );
    Id target = conference( course.getId() );

    // With the third argument true the posts are copied too, and the new title is given
    // explicitly; the copy is placed on the second board.
    Id whole = ForumManagerExFactory.getInstance().copy( forum.getId(), target, true, false, "copy", "Questions 2" );
    Forum copy = ForumManagerFactory.getInstance().loadById( whole );
    assertEquals( "Questions 2", copy.getTitle() );
    assertEquals( target, copy.getConferenceId() );
    List<Message> threads = MessageManagerExFactory.getInstance().loadThreads( whole );
    assertEquals( 1, threads.size() );
    // The copied thread keeps its reply, so its total is 2.
    assertEquals( 2, MessageDbLoader.Default.getInstance().loadMessageCountsByThreadId( threads.get( 0 ).getId(), ann.getId() ).getTotalCount() );
    // Forum properties travel with the copy, so thread subscription stays allowed.
    assertTrue( ForumManagerFactory.getInstance().loadPropertiesById( whole ).getAllowThreadSubscribe() );

    // With the third argument false and a null title, the copy keeps the title "Questions", has no
    // threads, and still carries the properties.
    Id settings = ForumManagerExFactory.getInstance().copy( forum.getId(), target, false, false, "copy", null );
    assertEquals( "Questions", ForumManagerFactory.getInstance().loadById( settings ).getTitle() );
    assertEquals( 0, MessageManagerExFactory.getInstance().loadThreads( settings ).size() );
    assertTrue( ForumManagerFactory.getInstance().loadPropertiesById( settings ).getAllowThreadSubscribe() );
  }

  @Test
  public void copiedForumIdIsAForumId() throws Exception
  {
    TestProgram.start();
    Course course = course();
    Forum forum = forum( conference( course.getId() ), "Questions" );
    Id copy = ForumManagerExFactory.getInstance().copy( forum.getId(), conference( course.getId() ), false, false, "copy", null );
    // The id returned by copy loads a forum whose own id is that same id.
    assertEquals( ForumManagerFactory.getInstance().loadById( copy ).getId(), copy );
  }

  @Test
  public void dashboardFiguresAndMessageCounts() throws Exception
  {
    TestProgram.start();
    Course course = course();
    User ann = user( "ann", "Ann", "Archer", course );
    User bob = user( "bob", "Bob", "Baker", course );
    Forum forum = forum( conference( course.getId() ), "Figures" );
    Message thread = post( forum.getId(), null, ann.getId(), "Exam day" ); // 8 characters, position 1
    Message reply = post( forum.getId(), thread.getId(), bob.getId(), "When?" );
    post( forum.getId(), reply.getId(), ann.getId(), "Monday" ); // 6 characters, position 3
    post( forum.getId(), null, bob.getId(), "Homework" );

    // Dashboard figures for Ann across the course; the result holds the course's one forum.
    List<Forum> dashboard = ConferenceManagerFactory.getInstance().loadDashboardDetails( course.getId(), ann.getId(), null );
    assertEquals( 1, dashboard.size() );
    assertEquals( "Figures", dashboard.get( 0 ).getTitle() );
    // Ann's posts are "Exam day" (8 characters, position 1) and "Monday" (6, position 3). The
    // average is 7, the maximum 8 and the minimum 6; the average position is (1 + 3) / 2 = 2.00,
    // over 2 posts.
    assertEquals( "[7, 8, 6, 2.00, 2]", figures( dashboard.get( 0 ).getStatus() ) );
    // Within the thread, Bob has only "When?", with 5 characters at position 2, so size average,
    // maximum and minimum are all 5.
    assertEquals( "[5, 5, 5, 2.00, 1]",
        figures( ConferenceDbLoader.Default.getInstance().loadMessageDashboardDetails( thread.getId(), bob.getId() ) ) );
    // In the whole forum Bob has "When?" (5 characters, position 2) and the thread "Homework" (8,
    // position 1). The average 6.5 shows as 7, and the positions average (2 + 1) / 2 = 1.50.
    assertEquals( "[7, 8, 5, 1.50, 2]",
        figures( ConferenceDbLoader.Default.getInstance().loadForumDashboardDetails( forum.getId(), bob.getId() ) ) );
    assertEquals( Integer.valueOf( 1 ), ConferenceDbLoader.Default.getInstance().loadForumNumberByCourseIdDash( course.getId() )
        .get( 0 ).getStatus().getBbAttributes().getInteger( "forum_count" ) );

    // By forum all 4 posts count. By thread, only "Exam day", "When?" and "Monday" count, since
    // "Homework" is a separate thread.
    assertEquals( Integer.valueOf( 4 ), ForumManagerExFactory.getInstance().loadMessageCount( forum.getId(), null ).get( 0 )
        .getStatus().getBbAttributes().getInteger( "MSG_COUNT" ) );
    assertEquals( Integer.valueOf( 3 ), ForumManagerExFactory.getInstance().loadMessageCount( null, thread.getId() ).get( 0 )
        .getStatus().getBbAttributes().getInteger( "MSG_COUNT" ) );
  }

  /** Average, largest and smallest post size, average position and number of posts. */
  private static String figures( ForumStatus status )
  {
    return "[" + status.getBbAttributes().getString( "avg_post_size" ) + ", " + status.getBbAttributes().getString( "max_post_size" )
           + ", " + status.getBbAttributes().getString( "min_post_size" ) + ", "
           + status.getBbAttributes().getString( "avg_post_position" ) + ", " + status.getBbAttributes().getInteger( "msg_count" ) + "]";
  }

  @Test
  public void threadTreeWithStatusAndTheThreadsAroundIt() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Tree" );
    Message first = post( forum.getId(), null, author, "First" );
    Message reply = post( forum.getId(), first.getId(), author, "Reply" );
    post( forum.getId(), reply.getId(), author, "Deeper" );
    post( forum.getId(), first.getId(), author, "Second reply" );
    Message second = post( forum.getId(), null, author, "Second" );
    // Three threads are created in order; First alone gets replies, two levels deep.
    Message third = post( forum.getId(), null, author, "Third" );
    UserMsgStateManagerFactory.getInstance().setUserReadStateForMessage( reply.getId(), reader, true );

    List<String> tree = new ArrayList<String>();
    for ( Message m : MessageDbLoader.Default.getInstance().loadTreeWithStatus( first.getId(), reader ) )
    {
      MessageStatus status = m.getMessageStatus();
      // Each line holds the subject, its distance from the thread, its position among siblings,
      // and " read" when the reader has read it.
      tree.add( m.getSubject() + " " + status.getAncestorDistance() + "/" + status.getParentPosition() + ( status.getIsRead() ? " read" : "" ) );
    }
    // Only "Reply" was marked read by the reader. "Second reply" is First's second child, so its
    // sibling position is 1.
    assertEquals( "[First 0/0, Reply 1/0 read, Deeper 2/0, Second reply 1/1]", tree.toString() );

    // Index 0 holds the previous thread and index 1 the next. For Second these are First and
    // Third, matching their creation order.
    Id[] around = MessageManagerExFactory.getInstance().findPreviousAndNextThreadIdsInForum( forum.getId(), second.getId(), reader );
    assertEquals( first.getId(), around[ 0 ] );
    assertEquals( third.getId(), around[ 1 ] );
    // First has no thread before it, so the previous slot is null.
    assertNull( MessageManagerExFactory.getInstance().findPreviousAndNextThreadIdsInForum( forum.getId(), first.getId(), reader )[ 0 ] );
  }

  @Test
  public void registryEntryRemovedArchivedPostsClearedAndAuthorsPostsRead() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Housekeeping" );
    ForumProperties properties = ForumManagerFactory.getInstance().loadPropertiesById( forum.getId() );
    properties.setForumId( forum.getId() );
    properties.setAllowThreadSubscribe( true );
    ForumManagerFactory.getInstance().saveProperties( properties );
    // Allowing thread subscription leaves a registry entry under the key "ALLOW_SUBSCRIBE" for
    // this forum, which is then deleted by id.
    ForumRegistryEntry entry = ForumRegistryEntryDbLoader.Default.getInstance().loadByKeyAndForumId( "ALLOW_SUBSCRIBE", forum.getId() );
    ForumRegistryEntryDbPersister.Default.getInstance().deleteById( entry.getId() );
    try
    {
      ForumRegistryEntryDbLoader.Default.getInstance().loadById( entry.getId() );
      // This AssertionError passes through the KeyNotFoundException catch, so an entry that still
      // loads fails the test.
      throw new AssertionError( "the entry was not removed" );
    }
    catch ( KeyNotFoundException expected )
    {
    }

    Message kept = post( forum.getId(), null, author, "Kept" );
    Message archived = post( forum.getId(), null, author, "Archived" );
    archived.setLifecycle( Message.MessageLifecycle.ARCHIVED );
    MessageManagerExFactory.getInstance().saveLifeCycleAndThreadLock( archived );
    // A label row is inserted by hand for the archived post. The key comes from the msg_label_seq
    // sequence, and the post id is bound as the only parameter.
    new JdbcQueryHelper( "INSERT INTO msg_label (pk1, msgmain_pk1, label) VALUES (nextval('msg_label_seq'), ?, '1')" )
        .setId( 1, archived.getId() ).executeUpdate();
    MessageDbPersister.Default.getInstance().clearArchiveMessages();
    // After clearArchiveMessages, the archived post's label rows are gone.
    assertEquals( Integer.valueOf( 0 ), new JdbcQueryHelper( "SELECT count(*) FROM msg_label WHERE msgmain_pk1 = ?" )
        .setId( 1, archived.getId() ).getFirstInt( null ) );

    // Marking the author's posts read for the reader in this forum sets read state on "Kept".
    UserMsgStateManagerFactory.getInstance().setUserReadStateForForumAndAuthor( forum.getId(), reader, author, true );
    assertTrue( stateOf( kept.getId(), reader ) );
  }

  @Test
  public void archivedPostIsSavedAndReadBack() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Old posts" );
    Message message = post( forum.getId(), null, Id.generateId( User.DATA_TYPE, n + 1 ), "Last term" );
    message.setLifecycle( Message.MessageLifecycle.ARCHIVED );
    // The lifecycle is saved through the plain save method here, not saveLifeCycleAndThreadLock,
    // and must still load back as ARCHIVED.
    MessageManagerFactory.getMessageManagerInstance().save( message );
    assertEquals( Message.MessageLifecycle.ARCHIVED,
                  MessageManagerFactory.getMessageManagerInstance().loadById( message.getId() ).getLifecycle() );
  }

  @Test
  public void messagesAreTagged() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Tagged" );
    Message thread = post( forum.getId(), null, author, "Exam" );
    // The tag includes n, so it stays distinct between runs.
    String tag = "exam" + n;

    MessageManagerExFactory.getInstance().addTagToMessage( thread.getId(), tag );
    // With the last flag true, the loaded message's tags come back as exactly the one tag added.
    assertEquals( "[" + tag + "]", MessageDbLoader.Default.getInstance()
        .loadMessagesByForumIdWithStatus( forum.getId(), author, false, false, false, true ).get( 0 ).getTagsAsString().toString() );
  }

  @Test
  public void studentPostsInAGradedForumAreCountedUntilTheAttemptNeedsGrading() throws Exception
  {
    TestProgram.start();
    Course course = course();
    User ann = user( "ann", "Ann", "Archer", course );
    Forum forum = forum( conference( course.getId() ), "Graded" );
    String handle = "forum" + System.nanoTime();
    // Creates the gradable item under a unique handle; the returned item id and Ann's membership
    // id locate her grade detail below.
    Id itemId = DiscussionBoardGradeManagerExFactory.getInstance().createGradableItem( course.getId(), "Graded", handle, 10,
        null, Collections.singletonList( new ActivityCountColumnDef( null, 2, "post", true ) ) );
    ForumProperties properties = ForumManagerFactory.getInstance().loadPropertiesById( forum.getId() );
    properties.setForumId( forum.getId() );
    properties.setAllowForumGrading( true );
    // The forum's grade line item is set to the same handle string used to create the gradable
    // item.
    properties.setForumGradeLineitemPk( handle );
    ForumManagerFactory.getInstance().saveProperties( properties );
    // The forum is loaded again after its properties are saved, and this copy is the one handed to
    // saveEx.
    forum = ForumManagerFactory.getInstance().loadById( forum.getId() );
    Id annMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId( course.getId(), ann.getId() ).getId();
    // Sets the context to Ann in the course on the default virtual host before her posts are saved
    // through saveEx.
    ContextManagerFactory.getInstance().setContext( VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(),
        course.getId(), ann.getId(), null, null );

    List<AttemptStatus> statuses = new ArrayList<AttemptStatus>();
    Message last = null;
    for ( String subject : new String[] { "First", "Second" } )
    {
      last = new Message();
      last.setForumId( forum.getId() );
      last.setUserId( ann.getId() );
      last.setSubject( subject );
      last.setBody( new FormattedText( subject, FormattedText.Type.PLAIN_TEXT ) );
      // Each post is saved through saveEx with the course and forum, and the last attempt status
      // is recorded after each save.
      MessageManagerFactory.getMessageManagerInstance().saveEx( course, last, true, false, forum, true );
      statuses.add( lastAttemptStatus( itemId, annMembership ) );
    }
    // Removing the second post is followed by one more status reading.
    MessageManagerFactory.getMessageManagerInstance().removeMessage( last, true, false, course.getId() );
    statuses.add( lastAttemptStatus( itemId, annMembership ) );
    // The status is in progress after one post, needs grading after two, and back in progress once
    // the second post is removed.
    assertEquals( "[IN_PROGRESS, NEEDS_GRADING, IN_PROGRESS]", statuses.toString() );
  }

  private static AttemptStatus lastAttemptStatus( Id itemId, Id courseMembershipId ) throws Exception
  {
    // Looks up the grade detail for the item and membership, then loads its last attempt and
    // returns that attempt's status.
    return AttemptDAO.get().loadById( GradeDetailDAO.get().getGradeDetail( itemId, courseMembershipId ).getLastAttemptId() )
        .getStatus();
  }

  @Test
  public void groupsWithoutABoardAreSkippedForAMember() throws Exception
  {
    TestProgram.start();
    Course course = course();
    User ann = user( "ann", "Ann", "Archer", course );
    CourseMembership member = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId( course.getId(), ann.getId() );
    Group group = new Group();
    group.setCourseId( course.getId() );
    group.setTitle( "Team" );
    GroupDbPersister.Default.getInstance().persist( group );
    GroupMembership groupMember = new GroupMembership();
    groupMember.setGroupId( group.getId() );
    groupMember.setCourseMembershipId( member.getId() );
    GroupMembershipDbPersister.Default.getInstance().persist( groupMember );

    // The course has no board, and Ann belongs to a group; the filtered list for her membership is
    // empty.
    assertEquals( 0, ConferenceManagerFactory.getInstance().loadFilteredForUserByCourseId( member ).size() );
  }

  @Test
  public void hasUserPostedAnswersForEachUser() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Posted" );
    post( forum.getId(), null, author, "Mine" );

    assertTrue( ForumManagerExFactory.getInstance().hasUserPosted( forum, author ) );
    // Only the author has a post in the forum, so the reader gets false.
    assertFalse( ForumManagerExFactory.getInstance().hasUserPosted( forum, reader ) );
  }

  @Test
  public void subscribingFromAReplySubscribesTheThread() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Id author = Id.generateId( User.DATA_TYPE, n + 1 );
    Id reader = Id.generateId( User.DATA_TYPE, n + 2 );
    Forum forum = forum( conference( Id.generateId( Course.DATA_TYPE, n ) ), "Subscribe" );
    Message thread = post( forum.getId(), null, author, "Exam" );
    Message reply = post( forum.getId(), thread.getId(), author, "Monday" );

    UserMsgStateManagerFactory.getInstance().setSubscribedInd( reply.getId(), reader );
    // The subscription is set from the reply but read on the thread, which reports "Y".
    assertEquals( "Y", UserMsgStateManagerFactory.getInstance().getSubscribedInd( thread.getId(), reader ) );
  }

  /** The counts of opened posts are raised by a background task. */
  private static void awaitReadCount( Message message, Id userId, int count ) throws Exception
  {
    // Starts at 0, so a state row that never appears leaves found at 0 and the final assertion
    // fails.
    int found = 0;
    // Polls up to 100 times with a 100 ms sleep before each read, about 10 seconds at most, and
    // stops early once the count reaches the target.
    for ( int i = 0; i < 100 && found < count; i++ )
    {
      Thread.sleep( 100 );
      try
      {
        // A missing state row raises KeyNotFoundException, which the catch treats as not yet
        // written, keeping the previous value of found.
        found = UserMsgStateManagerFactory.getInstance().loadByMessageIdAndUserId( message.getId(), userId ).getMsgReadCount();
      }
      catch ( KeyNotFoundException none )
      {
      }
    }
    // The comparison is exact, so a count that overshoots the target also fails.
    assertEquals( count, found );
  }

  private static boolean stateOf( Id messageId, Id userId ) throws Exception
  {
    try
    {
      return UserMsgStateManagerFactory.getInstance().loadByMessageIdAndUserId( messageId, userId ).getReadState();
    }
    catch ( KeyNotFoundException none )
    {
      // No state row for the user and message is read as unread.
      return false;
    }
  }
}
