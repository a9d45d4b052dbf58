package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageStatus;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.UserMsgStateManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Manages per-user state rows for discussion board messages: read state, read counts, importance
 * flag, rating and subscription. Each row is keyed by message id and user id, and missing rows are
 * generally created on first write.
 */
public class UserMsgStateManagerImpl implements UserMsgStateManager
{
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#create(blackboard.persist.Id, blackboard.persist.Id)
   */
  public blackboard.data.discussionboard.UserMsgState create (Id messageId, Id userId) 
         throws PersistenceException, 
                ValidationException
  {
    // Creates a new row marked unread and saves it immediately, so the returned object is already
    // persisted.
    UserMsgState ums = new UserMsgState();
    ums.setMsgMainId(messageId);
    ums.setUserId(userId);
    ums.setReadState(false);
    save (ums);
    return ums;
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#save(blackboard.data.discussionboard.UserMsgState)
   */
  public void save (UserMsgState ums) throws PersistenceException,
                                             ValidationException
  {
    UserMsgStateDbPersister.Default.getInstance().persist(ums);
  }   
   
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#loadAllByMessageId(blackboard.persist.Id)
   */
  public List<UserMsgState> loadAllByMessageId (Id message_id)
    throws KeyNotFoundException, PersistenceException
  {
    return UserMsgStateDbLoader.Default.getInstance().loadByMsgMainId(message_id);
  }  
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#loadByMessageIdAndUserId(blackboard.persist.Id, blackboard.persist.Id)
   */
  public UserMsgState loadByMessageIdAndUserId (Id message_id, Id user_id) 
         throws KeyNotFoundException, PersistenceException
  {
    return UserMsgStateDbLoader.Default.getInstance().loadByMsgMainIdAndUserId(message_id, user_id);
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#updateUserMessageReadCount(java.util.List, blackboard.persist.Id)
   */
  public List<Message> updateUserMessageReadCount (List<Message> messageList, Id userId) throws Exception
  {
    // The in-memory read counts are bumped straight away so the caller sees them at once. The
    // matching database increments run later on a background task, so the two can briefly
    // disagree.
    List<Id> messageIds = new ArrayList<Id> ();
    
    for (Message msg : messageList)
    {
      messageIds.add(msg.getId());
      
      MessageStatus ms  = msg.getMessageStatus();
      
      // Mutates the MessageStatus objects of the passed messages in place; the same list is
      // returned, not a copy.
      ms.setReadCount (ms.getReadCount() + 1);
    }
    
    // Future update of read count on the user message state table.
    LongRunningTaskThreadPoolServiceFactory.getInstance().executeTask(new UmsReadCountFutureUpdater(messageIds, userId, false), 
                                                                    false);
    return messageList;
  }

  /**
   * Update the user message state table with correct read count of the thread.
   */
  private class UmsReadCountFutureUpdater implements Callable<Object>
  {
    List<Id> _msgIds;
    Id _userId;
    boolean _isUpdateReadInd;
      
    public UmsReadCountFutureUpdater(List<Id> messageIds, Id userId, boolean isUpdateReadInd)
    {
      _msgIds = messageIds;
      _userId = userId;
      _isUpdateReadInd = isUpdateReadInd;
    }
     
    public Object call()
    {
      // A null or empty id list does nothing, so no database call is made.
      if(null != _msgIds && _msgIds.size() > 0)
      {
        try
        {
          incrementMessagesReadCount(_msgIds, _userId, _isUpdateReadInd);
        }
        catch(Exception e) 
        {
          LogServiceFactory.getInstance().logError("Could not update or increment user message state", e);
        }
      }
      return null; 
    }
  }
    
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#getSubscribedInd(blackboard.persist.Id, blackboard.persist.Id)
   */
  public String getSubscribedInd (Id message_id, Id user_id )
  {   
    // Any failure, including a missing row, yields "N", so callers cannot tell "not subscribed"
    // from a load error.
    try
    {
      UserMsgState top_ums = loadByMessageIdAndUserId( message_id, user_id );   
      return top_ums.getSubscribedInd();
    } 
    catch( Exception e)
    {
      return "N";
    }
  }
 
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setFlag(blackboard.persist.Id, blackboard.persist.Id, boolean)
   */
  public void setFlag (Id message_id, Id user_id, boolean isAdd )
      throws PersistenceException, ValidationException
  {
    UserMsgState ums;

    // If no row exists for this user and message, a new one is built so that setting the flag also
    // creates the row.
    try
    {
      ums = loadByMessageIdAndUserId ( message_id, user_id );
    } 
    catch( KeyNotFoundException e )
    {
      ums = new UserMsgState();
      ums.setMsgMainId( message_id );
      ums.setUserId( user_id );
    }

    if( isAdd )// add it.
      ums.setImportantInd("Y");
    else
      ums.setImportantInd("N");
     
    save(ums);
  }
    
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setRating(blackboard.persist.Id, blackboard.persist.Id, int)
   */
  public void setRating (Id message_id, Id user_id, int rating )
    throws PersistenceException, ValidationException
  {
    UserMsgState ums;
    
    // Same create-if-missing rule as setFlag. The rating is saved before the PostRated event is
    // emitted, so listeners see the stored value.
    try
    {
      ums = loadByMessageIdAndUserId( message_id, user_id );
    } 
    catch( KeyNotFoundException e )
    {
      ums = new UserMsgState();
      ums.setMsgMainId( message_id );
      ums.setUserId( user_id );
    }
    
    ums.setRating( rating );
    save(ums);
    
	// emit PostRated event
    MessageManagerImpl _messageMgr = new MessageManagerImpl();
    // Loads the message only to find its forum's course for the event. This load happens after the
    // save, so if it fails the rating stays saved but no event is sent.
    Message message = _messageMgr.loadById( message_id );
    Id courseId = ForumManagerExFactory.getInstance().getCourseId(message.getForumId());
	MessageEventManager.Factory.getInstance().processPostRated(user_id, courseId, message, null);
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setSubscribedInd(blackboard.persist.Id, blackboard.persist.Id, java.lang.String)
   */
  public void setSubscribedInd (Id message_id, Id user_id, String subscribeStr )
    throws PersistenceException, ValidationException
  {
    setSubscribedInd( message_id, user_id, subscribeStr, false );  // don't flip it
  }
  
  /**
   * Set the subscribe indicator in the user message state. If flip is true, then flip (i.e. toggle) 
   * the value of that field, otherwise, set it using the subscribe string parameter passed in. 
   * 
   * @param message_id      (Id) The message id that we want to subscribe to.
   * @param user_id         (Id) The user id that for whom we are setting the subscription.
   * @param subscribeStr    (String) "Y" or "N" to set the subscription. This parameter is ignored if flip is true.
   * @param flip            (Boolean) true to toggle the current subscription. If false, then set the subscription
   *                        to the value passed into the previous parameter. 
   * @throws PersistenceException 
   * @throws ValidationException 
   */
  private void setSubscribedInd (Id message_id, Id user_id, String subscribeStr, boolean flip )
      throws PersistenceException, ValidationException
  {
    // The message is loaded with status because the subscription row is kept on the thread's top
    // message (the ancestor), not on the message passed in.
    MessageManagerImpl _messageMgr = new MessageManagerImpl();
    // get status from message table
    Message msg = _messageMgr.loadWithStatus( message_id, user_id );
    
    UserMsgState ums;
    
    // The ancestor key is narrowed through intValue() before being widened to long, so keys
    // above the int range would not round-trip.
    long id = msg.getMessageStatus().getAncestorPK().intValue();    
    Id thread_id = Id.generateId( Message.DATA_TYPE, id );
    try
    {
      ums = loadByMessageIdAndUserId( thread_id, user_id );
    } 
    catch( KeyNotFoundException e )
    {
      // When the thread row is missing, a new row is keyed by the thread id. Later steps then use
      // that id as the thread root.
      ums = new UserMsgState();
      ums.setMsgMainId( thread_id );
      ums.setUserId( user_id );
    }
    
    // A flip from "not Y" to "Y", or setting the value directly to "Y", counts as subscribing.
    // Anything else emits the Unsubscribed event.
    boolean subscribed = false;
    if( flip ) // toggle the value for subscribe
    {
      // During a flip, a null subscribed indicator here would throw a NullPointerException. Any
      // value other than "Y" is treated as unsubscribed and flips to "Y".
      if( ums.getSubscribedInd().equals("Y"))
        ums.setSubscribedInd( "N" );
      else
      {
        ums.setSubscribedInd( "Y" );
        subscribed = true;
      }
    }
    else
    {
      ums.setSubscribedInd( subscribeStr ); // set the subscription to the subscribeStr
      subscribed = "Y".equals( subscribeStr );
    }
      
    save(ums);
    
    // emit Subscribed and Unsubscribed events
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    if(subscribed) {
      MessageEventManager.Factory.getInstance().processMessageSubscribed(user_id, courseId, msg, null); 
    } else {
      MessageEventManager.Factory.getInstance().processMessageUnsubscribed(user_id, courseId, msg, null);
    }

        
    // Copies the thread root's indicator onto every message in the thread. A thread of zero or one
    // message is left alone, since the root row was already saved.
    List<Message> msgTree =_messageMgr.collectMessagesByThreadId(ums.getMsgMainId());
    if( msgTree == null ||  msgTree.size() <= 1 )
      return;
    
    for( int i = 0; i < msgTree.size(); i++ )
    {
      Message message = msgTree.get(i);
      
      // add the ums rows to set the subscribed indicator
      UserMsgState umsTree;
      
      try
      {
        umsTree = loadByMessageIdAndUserId( message.getId(), user_id );
        
        // Handles a loader that returns null instead of throwing, the same way as a missing key.
        if( umsTree == null ) // no user message state yet
        {
          umsTree = new UserMsgState();
          umsTree.setMsgMainId( message.getId() );
          umsTree.setUserId( user_id );
        }
      } 
      catch( KeyNotFoundException e ){
        umsTree = new UserMsgState();
        umsTree.setMsgMainId( message.getId() );
        umsTree.setUserId( user_id );
      }
      
      umsTree.setSubscribedInd( ums.getSubscribedInd() );
      save(umsTree);
      
    }
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setSubscribedInd(blackboard.persist.Id, blackboard.persist.Id)
   */
  public void setSubscribedInd (Id message_id, Id user_id )
    throws PersistenceException, ValidationException
  {
    // A null subscribeStr is fine here because it is ignored when flip is true.
    setSubscribedInd( message_id, user_id, null, true );  // flip it
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setUserReadStateForThread(blackboard.persist.Id, blackboard.persist.Id, boolean)
   */
  public void setUserReadStateForThread (Id threadId, Id userId, boolean isRead)
    throws PersistenceException
  {
	  UserMsgStateDbPersister.Default.getInstance()
      .updateThreadReadStatusByTopMsgId (isRead, threadId, userId);
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setUserReadStateForThreadAndAuthor(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, boolean)
   */
  public void setUserReadStateForThreadAndAuthor (Id threadId, Id userId, Id authorId, boolean isRead)
      throws PersistenceException
  {
	  UserMsgStateDbPersister.Default.getInstance().updateThreadReadStatusByTopMsgIdAndAuthorId ( isRead, threadId, userId, authorId );	  
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setUserReadStateForForumAndAuthor(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, boolean)
   */
  public void setUserReadStateForForumAndAuthor (Id forumId, Id userId, Id authorId, boolean isRead)
      throws PersistenceException
  {
	  UserMsgStateDbPersister.Default.getInstance().updateReadStatusByForumIdAndAuthorId ( isRead, forumId, userId, authorId );
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#setUserReadStateForMessage(blackboard.persist.Id, blackboard.persist.Id, boolean)
   */
  public void setUserReadStateForMessage(Id messageId, Id userId, boolean isRead)
    throws PersistenceException
  {
	  UserMsgStateDbPersister.Default.getInstance().updateReadStatusByMsgId ( isRead, messageId, userId );
  }
  
  public void setUserReadStateToUnreadForAllUsers ( Id messageId )
    throws PersistenceException
  {
	  UserMsgStateDbPersister.Default.getInstance().updateReadStatusToUnreadForAllUsers( messageId );
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.UserMsgStateManager#recordMessageReadStateAndReadCount(blackboard.persist.Id, blackboard.persist.Id)
   */
  public UserMsgState recordMessageReadStateAndReadCount(Id messageId, Id userId)
    throws PersistenceException
  {
    UserMsgState ums;
    
    // Check if there is a user_message_state record for the combination of 
    // user and message.
    try
    {
      // An existing row gets its read count raised by one; a missing row starts at 1. Either way
      // the row is marked read.
      ums = loadByMessageIdAndUserId(messageId, userId);
      ums.setMsgReadCount(ums.getMsgReadCount() + 1);
    } 
    catch (KeyNotFoundException e)
    {
      ums = new UserMsgState();
      ums.setMsgMainId(messageId);
      ums.setUserId(userId);
      ums.setMsgReadCount(1);
    }
    
    ums.setReadState(true);
    
    // Note that this ums is not saved here. Persistence relies on the background
    // incrementMessagesReadCount call with isUpdateReadInd true, so the returned object is only an
    // in-memory view.
    List<Id> msgIdList = new ArrayList<Id>();
    msgIdList.add(messageId);
    // Future update of read count on the user message state table.
    LongRunningTaskThreadPoolServiceFactory.getInstance().executeTask(new UmsReadCountFutureUpdater(msgIdList, userId, true), 
                                                                    false);
      
    return ums;
  }
    
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, boolean isUpdateReadInd)
    throws PersistenceException
  {
    UserMsgStateDbPersister.Default.getInstance().incrementMessagesReadCount(messageIds, userId, isUpdateReadInd);
  }
}
