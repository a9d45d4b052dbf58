package blackboard.data.message.persistence.impl.relational;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.message.CourseMessageEventManager;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.dao.CourseMessageParticipantDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelationalCourseMessagePersistence implements CourseMessagePersistence
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void setHasBeenRead(Message message, boolean isRead, boolean update) throws ValidationException,
                                                                                     MessagePersistingException,
                                                                                     MessageLoadingException
  {
    // The update flag is not used here; the read flag is written through the participant DAO at
    // once.
    CourseMessageParticipantDAO.get().updateHasBeenReadFlag(message, isRead);
  }

  @Override
  public void save(final Message message) throws MessagePersistingException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // Message, attachment and all participant rows are written in one transaction, so a failure
      // at any step leaves no partial message behind.
      connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessagePersistence.save")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          try
          {
            CourseMessage courseMessage = new CourseMessage(message);
            Course course = message.getBox().getCourse();

            // Determine who is available to receive and send course messages
            Map<Id, CourseMembership> userIdToCourseMembershipLookup = getUserIdToCourseMembershipLookup(
                courseMessage.getReceiverUsers(), courseMessage.getSenderUserId(), course.getId());
            // The sender's membership is checked before anything is written; when it is missing or
            // unavailable the transaction ends with nothing persisted and no exception, so callers
            // see a normal return.
            if (!doesSenderHaveValidCourseMembership(userIdToCourseMembershipLookup))
            {
              // return before creating course message and participants if the sender should not be able to send messages
              return;
            }

            // persist the course message
            CourseMessageDAO.get().persist(courseMessage);
            // The caller's message takes the new external id as soon as the row exists, so later
            // steps and the caller can refer to it.
            message.setMessageId(courseMessage.getId().toExternalString());

            // Persist the attachment if there is a temp file for it
            if ((message.getAttachment() != null) && (message.getAttachment().getTempFile() != null))
            {
              // An attachment is written only when it still has a temp file; one without a temp
              // file is taken as already stored.
              new RelationalCourseMessageAttachmentPersistence().persistAttachment(course, courseMessage,
                  message.getAttachment());
            }

            // Get ready to persist records into course_msg_participant table for the message.
            CourseMessageFolder inboxFolder = (CourseMessageFolder) (message.getFolder().getMessageBox()
                .getInboxFolder()).getFolderImpl();
            // persist all recipients as unread messages in participant
            persistParticipants(userIdToCourseMembershipLookup, courseMessage.getReceiverUsers(),
                courseMessage.getId(), inboxFolder, false);

            // Message is created.  Send notifications to the recipients.
            sendMessageCreatedNotificationsToRecipients(userIdToCourseMembershipLookup, courseMessage.getReceiverUsers(),
                course, message);

            // persist as sent message in sender's folder
            persistParticipants(userIdToCourseMembershipLookup, Arrays.asList(message.getFrom()),
                courseMessage.getId(), (CourseMessageFolder) (message.getFolder().getMessageBox().getSentFolder())
                    .getFolderImpl(), true);
          }
          // Any exception causes the transaction to roll back
          catch (Exception e)
          {
            // Wrapping every failure as a PersistenceException makes the transaction roll back;
            // the outer catch then turns it into a MessagePersistingException.
            throw new PersistenceException(e);
          }
        }

        /**
         * Whether the sender has an available course membership.
         */
        private boolean doesSenderHaveValidCourseMembership(Map<Id, CourseMembership> userIdToCourseMembershipLookup)
        {
          CourseMembership senderMembership = userIdToCourseMembershipLookup.get(message.getFrom().getId());
          // A membership that exists but is marked unavailable counts the same as no membership.
          return (senderMembership != null) && senderMembership.getIsAvailable();
        }
      });
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Could not save message.", e);
    }
  }

  /**
   * Loads every recipient's and the sender's membership in this course in one query, keyed by user
   * id; users with no membership are simply absent from the map.
   */
  private Map<Id, CourseMembership> getUserIdToCourseMembershipLookup(List<User> participantUsers, Id senderUserId, Id courseId)
      throws PersistenceException
  {
    Map<Id, CourseMembership> lookup = new HashMap<Id, CourseMembership>();
    List<Id> userIds = new ArrayList<Id>();
    for (User user : participantUsers)
    {
      userIds.add(user.getId());
    }
    // The sender is added to the recipients so one query covers both the sender check and the
    // sent-folder row.
    userIds.add(senderUserId);
    List<CourseMembership> memberships = CourseMembershipDbLoader.Default.getInstance()
        .loadByIdsAndCourseIdsAndUserIdsAndRoleIds(null, Arrays.asList(courseId), userIds, null);
    for (CourseMembership membership : memberships)
    {
      // Only one membership per user is kept; a later row for the same user replaces an earlier
      // one.
      lookup.put(membership.getUserId(), membership);
    }
    return lookup;
  }

  @Override
  public void processSendMessage(Message message) throws MessagePersistingException, MessageLoadingException
  {
    save(message);
  }

  /**
   * Creates a record in the participant table for each user with an available course membership.
   * @param userIdToCourseMembershipLookup Course memberships keyed by user id
   * @param users List of users
   * @param courseMessageId The course message Id
   * @param folder The folder into which the message will go
   * @param hasBeenRead Whether the message should be marked as read
   */
  private void persistParticipants(Map<Id, CourseMembership> userIdToCourseMembershipLookup, List<User> users, Id courseMessageId,
      CourseMessageFolder folder, boolean hasBeenRead)
  {
    // The insert is built through the database-specific DML so the same code runs on each
    // supported database type.
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    String sql = dml.insert("course_msg_participant",
        Lists.newArrayList("course_msg_pk1", "users_pk1", "course_msg_folder_pk1", "read_ind"));
    JdbcQueryHelper insertJdbcQueryHelper = new JdbcQueryHelper(sql, false);

    try
    {
      // Inserts go in batches of 200; for example 450 eligible users run as two full batches of
      // 200 and a final batch of 50.
      int batchSize = 200;
      int count = 0;
      for (User user : users)
      {
        CourseMembership membership = userIdToCourseMembershipLookup.get(user.getId());
        // Users without an available membership get no participant row, so they never see the
        // message.
        if (membership != null && membership.getIsAvailable())
        {
          insertJdbcQueryHelper.setId(1, courseMessageId);
          insertJdbcQueryHelper.setId(2, user.getId());
          insertJdbcQueryHelper.setId(3, folder.getId());
          insertJdbcQueryHelper.setYesNo(4, hasBeenRead);
          insertJdbcQueryHelper.addBatch();
          count++;
          if (count % batchSize == 0)
          {
            insertJdbcQueryHelper.executeAndClearBatch();
          }
        }
      }
      // Runs the leftover batch only when the last full batch did not already flush every row;
      // zero eligible users runs nothing.
      if (count % batchSize != 0)
      {
        insertJdbcQueryHelper.executeBatch();
      }
    }
    finally
    {
      // The helper is closed even when a batch fails, so the statement is released before the
      // exception leaves.
      insertJdbcQueryHelper.close();
    }
  }

  private void sendMessageCreatedNotificationsToRecipients(Map<Id, CourseMembership> userIdToCourseMembershipLookup,
      List<User> users, Course course, Message message) throws MessageLoadingException
  {
    MessageFolder originalFolder = message.getFolder();

    for (User user : users)
    {
      // Only the recipients who got a participant row (an available membership) have an inbox here.
      CourseMembership membership = userIdToCourseMembershipLookup.get(user.getId());
      if (membership == null || !membership.getIsAvailable())
      {
        continue;
      }
      // Each recipient gets their own message box so the event manager sees the message in that
      // user's inbox.
      MessageBox userMessageBox = MessageBox.initMessageBox(user, course);

      MessageFolder inbox = userMessageBox.getInboxFolder();
      // need to update the folder...in case the manager uses it
      message.setFolder(inbox);
      // The shared message object is changed for each recipient before the event fires, so
      // handlers must use it right away and not keep it.
      CourseMessageEventManager.Factory.getInstance().handleMessageSent(message);
    }

    // clean-up
    message.setFolder(originalFolder);
  }

  /**
   * Moves the message into the given personal folder.
   */
  @Override
  public void move(Message message, MessageFolder currentFolder, MessageFolder targetFolder) throws MessagePersistingException
  {
    // The target folder must be a personal folder.
    if (!targetFolder.getIsPersonalFolder())
    {
      throw new IllegalArgumentException("Can only move message to a personal folder.  Folder was " + targetFolder.getName());
    }

    try
    {
      Id messageOwner = message.getBox().getOwner().getId();
      // The target folder's name doubles as its PkId string.
      Id folderId = Id.generateId(CourseMessageFolder.DATA_TYPE, targetFolder.getName());
      CourseMessageParticipant participant = CourseMessageParticipantDAO.get().loadByMessageIdAndUserIdAndFolderId(
          message.getId(), messageOwner, folderId);
      // When the owner has no row in the target folder, the existing row is moved there; when one
      // already exists, the owner's current-folder row is deleted, leaving the target-folder row.
      if (participant == null)
      {
        // no participant record in the target folder: update the folder of the owner's record
        CourseMessageDAO.get().updateFolderId(message.getPersistedMessage().getCourseMessageId(), currentFolder.getName(),
            targetFolder.getName(), messageOwner);
      }
      else
      {
        CourseMessageParticipantDAO.get().deleteByMessageIdAndUserIdAndFolderId(message.getId(), messageOwner,
            currentFolder.getName(), currentFolder.getIsSystemFolder());
      }

      // Point the message at the target folder's message box.
      message.setBox(targetFolder.getMessageBox());
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Could not move message.", e);
    }
  }

  /**
   * Delete the message.
   */
  @Override
  public void delete(final Message message) throws MessagePersistingException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessagePersistence.delete")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          try
          {
            // Delete the participant record and, if need be, the message and/or attachment.
            CourseMessageParticipantDAO.get().deleteByMessageIdAndUserIdAndFolderId(message.getId(),
                message.getBox().getOwner().getId(), message.getFolder().getName(), message.getFolder().getIsSystemFolder());

            // if there is an attachment, all of that needs to go away as well.  but only if it's no longer required.
            if (message.getHasAttachment())
            {
              // The attachment check runs before the message row may be removed, while the message
              // id can still be resolved.
              new RelationalCourseMessageAttachmentPersistence().deleteAttachmentIfUnused(message.getBox().getCourse(), message.getId());
            }

            // If the message has no participants left, the course_msg entry gets deleted.
            CourseMessageDAO.get().deleteMessageIfHasNoParticipants(message);
          }
          catch (Exception e)
          {
            throw new PersistenceException(e);
          }
        }
      });
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Could not delete message.", e);
    }
  }

  @Override
  public FormattedText loadBodyIfNull(Message message) throws MessageLoadingException
  {
    try
    {
      if (message.getPersistedMessage().getBody() == null)
      {
        // A missing message id becomes UNSET_ID, which fails the PkId check below and yields an
        // empty body.
        Id messageId = (message.getMessageId() != null) ? Id.generateId(CourseMessage.DATA_TYPE, message.getMessageId()) : Id.UNSET_ID;
        if (PkId.isValidPkId(messageId))
        {
          // Load the full message, placing it in the sent or inbox folder
          CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
          User user = ContextManagerFactory.getInstance().getContext().getUser();
          CourseMessage courseMessage = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(), messageId, null);
          // Whether the current user's row sits in the shared Sent folder decides which of the
          // box's folders the reloaded message belongs to.
          MessageFolder messageFolder = sentFolder.getId().equals(courseMessage.getParticipantFolderId()) ? message.getBox().getSentFolder()
              : message.getBox().getInboxFolder();
          // Only the reloaded copy is used to return the body; the caller's message object is not
          // updated.
          message = CourseMessage.toMessage(messageFolder, courseMessage);
        }
        else
        {
          // Blank message is a valid common use case.
          message.setBody(FormattedText.toFormattedText(""));
        }
      }
      return message.getBody();
    }
    catch (Exception e)
    {
      throw new MessageLoadingException(e);
    }
  }

  @Override
  public Map<String, Message> loadMessages(MessageFolder folder, String singleMessageId)
  {
    Map<String, Message> returnMap = new HashMap<String, Message>();
    try
    {
      // In single-message mode any load failure gives an empty map, not an exception.
      if (StringUtil.notEmpty(singleMessageId))
      {
        try
        {
          User user = ContextManagerFactory.getInstance().getContext().getUser();
          CourseMessage message = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(),
              Id.generateId(CourseMessage.DATA_TYPE, singleMessageId), folder);
          Message returnMessage = CourseMessage.toMessage(folder, message);
          returnMap.put(message.getId().toExternalString(), returnMessage);
        }
        catch (Exception e)
        {
          // return empty the message might have been deleted/moved (or the user info is wrong).
        }
      }
      else
      {
        List<CourseMessage> messages = CourseMessageDAO.get().loadMessages(folder);
        for (CourseMessage message : messages)
        {
          returnMap.put(message.getId().toExternalString(), CourseMessage.toMessage(folder, message));
        }
      }
      return returnMap;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Loads messages, limiting the number of to, cc, and bcc participants loaded for each.
   */
  @Override
  public Map<String, Message> loadMessages(MessageFolder folder, int numOfMsgsToReturn, int numOfToList, int numOfCcList,
      int numOfBccList, boolean orderDescending)
  {
    // A LinkedHashMap keeps the order the DAO returned, so ascending or descending sorting
    // survives.
    Map<String, Message> returnMap = new LinkedHashMap<String, Message>();
    try
    {
      List<CourseMessage> messages = CourseMessageDAO.get().loadMessages(folder, numOfMsgsToReturn, orderDescending);
      for (CourseMessage message : messages)
      {
        returnMap.put(message.getId().toExternalString(), CourseMessage.toMessage(folder.getMessageBox(), folder, message,
            numOfToList, numOfCcList, numOfBccList, false));
      }
      return returnMap;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public Message loadMessage(MessageFolder folder, String messageIdStr, String conversationId) throws MessageLoadingException
  {
    try
    {
      // Only PersistenceException is turned into MessageLoadingException; runtime failures pass
      // through unchanged.
      Id messageId = Id.generateId(CourseMessage.DATA_TYPE, messageIdStr);
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      CourseMessage courseMessage = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(), messageId, folder);
      return CourseMessage.toMessage(folder, courseMessage);
    }
    catch (PersistenceException e)
    {
      throw new MessageLoadingException(e);
    }
  }

}
