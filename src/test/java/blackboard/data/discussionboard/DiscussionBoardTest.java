package blackboard.data.discussionboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManager;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.data.discussionboard.datamanager.UserMsgStateManagerFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.platform.TestProgram;

import java.util.List;

import org.junit.Test;

/**
 * Job 1: a forum in a course gets a thread and a reply; a reader's read state is kept per user;
 * the thread is moved to another forum and the reply deleted; a reader subscribes to a thread.
 */
public class DiscussionBoardTest
{
  private static Forum forum( Id conferenceId, String title ) throws Exception
  {
    Forum forum = new Forum();
    forum.setConferenceId( conferenceId );
    forum.setTitle( title );
    forum.setIsAvailable( true );
    ForumManagerFactory.getInstance().save( forum );
    return forum;
  }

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
    long n = System.nanoTime() % 1000000000L;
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
    assertEquals( 1, MessageManagerExFactory.getInstance().loadThreads( first.getId() ).size() );

    UserMsgStateManagerFactory.getInstance().setUserReadStateForMessage( thread.getId(), reader, true );
    assertTrue( UserMsgStateManagerFactory.getInstance().loadByMessageIdAndUserId( thread.getId(), reader ).getReadState() );
    assertFalse( stateOf( thread.getId(), author ) );

    thread.setForumId( second.getId() );
    MessageManagerFactory.getMessageManagerInstance().save( thread );
    assertEquals( 0, MessageManagerExFactory.getInstance().loadThreads( first.getId() ).size() );
    assertEquals( 1, MessageManagerExFactory.getInstance().loadThreads( second.getId() ).size() );

    MessageDbPersister.Default.getInstance().deleteById( reply.getId() );
    try
    {
      MessageManagerFactory.getMessageManagerInstance().loadById( reply.getId() );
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

    assertEquals( 1, manager.loadAllByForum( forum.getId() ).size() );
    assertEquals( 1, manager.loadUnreadByForum( forum.getId(), reader ).size() );

    UserMsgStateManagerFactory.getInstance().setRating( thread.getId(), reader, 4 );
    UserMsgStateManagerFactory.getInstance().setRating( thread.getId(), author, 2 );
    List<Message> withStatus = MessageDbLoader.Default.getInstance()
        .loadMessagesByForumIdWithStatus( forum.getId(), reader, false, false, false, false );
    assertEquals( 3.0f, withStatus.get( 0 ).getMessageStatus().getAverageRating(), 0.001f );

    MessageStatus replyStatus = manager.loadWithStatus( reply.getId(), reader ).getMessageStatus();
    assertEquals( thread.getId(), Id.generateId( Message.DATA_TYPE, replyStatus.getAncestorPK().longValue() ) );
    assertFalse( replyStatus.getIsRead() );

    List<Message> threads = MessageDbLoader.Default.getInstance()
        .loadTopThreadsWithStatusAndCountsByForumId( forum.getId(), reader, false, true, true );
    assertEquals( 1, threads.size() );
    assertEquals( 1, threads.get( 0 ).getMessageStatus().getTotalCount() );

    UserMsgStateManagerFactory.getInstance().setSubscribedInd( thread.getId(), reader );
    assertEquals( "Y", UserMsgStateManagerFactory.getInstance().getSubscribedInd( reply.getId(), reader ) );
  }

  private static boolean stateOf( Id messageId, Id userId ) throws Exception
  {
    try
    {
      return UserMsgStateManagerFactory.getInstance().loadByMessageIdAndUserId( messageId, userId ).getReadState();
    }
    catch ( KeyNotFoundException none )
    {
      return false;
    }
  }
}
