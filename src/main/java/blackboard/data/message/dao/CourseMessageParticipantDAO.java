/*
 * Reads and changes the per-user participant rows of course messages, where each row links a
 * message, a user and a folder and carries a read flag. Deletes and single-row loads build
 * criteria on mapped fields, while the read-flag update and the participant delete run named
 * external queries. Both of those take their folder condition from populateFolderQueryValues,
 * which binds either a system label or a course folder id. Course lookup by user runs plain SQL
 * through JdbcQueryHelper. Callers get instances from get(), which builds a new DAO on every call.
 */
package blackboard.data.message.dao;

import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;

import java.util.ArrayList;
import java.util.List;

public class CourseMessageParticipantDAO extends SimpleDAO<CourseMessageParticipant>
{
  private static final String READ_IND = "read_ind";
  private static final String MSG_ID = "msgId";
  private static final String COURSE_MESSAGE_FOLDER_ID = "courseMessageFolderId";
  private static final String SYSTEM_LABEL = "systemLabel";
  private static final String IS_SYSTEM_FOLDER = "isSystemFolder";
  private static final String COURSE_MESSAGE_ID = "courseMessageId";
  private static final String USER_ID = "userId";

  private CourseMessageParticipantDAO()
  {
     super(CourseMessageParticipant.class, null);
     
  }
  
  public void deleteByFolderId(Id courseMessageFolderId)
  {
    DeleteQuery deleteByCourseMessageId = new DeleteQuery(getMap());
    Criteria c = deleteByCourseMessageId.getCriteria();
    // Removes every participant row filed in that folder, whatever its message or user.
    c.add(c.createBuilder().equal(COURSE_MESSAGE_FOLDER_ID, courseMessageFolderId));
    getDAOSupport().delete(deleteByCourseMessageId);
  }  
   
   /**
    * Creates a new instance of the DAO object
    * @return
    */
   public static CourseMessageParticipantDAO get()
   {
      return new CourseMessageParticipantDAO();
   }
   
   /**
    * Return a map of the data object
    * @return
    */
   public DbObjectMap getMap() {
      return this.getDAOSupport().getMap();
   }

   /**
    * Updates hasThisBeenRead status of a given message
    * @param message
    * @throws MessagePersistingException
    */
   public void updateHasBeenReadFlag(Message message, boolean isRead) throws MessagePersistingException {
      try {
         MessageFolder messageFolder = message.getFolder();

         ExternalModificationQuery query =
         ExternalQueryFactory.getInstance()
               .loadModify("message/message/update.message.read.flag", getMap());
         
         // The read state is stored as the character "Y" or "N", not as a boolean.
         query.setValue(READ_IND, (isRead) ? new StringWrapper("Y", false) : 
            new StringWrapper("N", false));
         query.setValue(MSG_ID, message.getId());
         // The user is the owner of the message's box, so only that owner's participant row for
         // this message and folder changes.
         query.setValue(USER_ID, message.getBox().getOwner().getId());
         
         // The folder's name is passed as the folder id. For a system folder it is resolved as a
         // directory name; otherwise it is parsed as a course folder id.
         populateFolderQueryValues(query, messageFolder.getIsSystemFolder(), messageFolder.getName());         
         getDAOSupport().execute(query);
      }
      catch (Exception e) {
         throw new MessagePersistingException(e);
      } 
   } 
    
   /**
    * Loads a participant with the specified ids
    * @return null when no participant is found
    */
   public CourseMessageParticipant loadByMessageIdAndUserIdAndFolderId(Id messageId, Id userId, Id folderId)
   {
      try {
         SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
         q.addWhere(COURSE_MESSAGE_ID, messageId);
         q.addWhere(USER_ID, userId);
         q.addWhere(COURSE_MESSAGE_FOLDER_ID, folderId);
         // All three ids must match. When no row matches, load throws KeyNotFoundException, which
         // the catch turns into a null result.
         return getDAOSupport().load(q);
      }
      catch (KeyNotFoundException e) {
         return null;
      }
   }
   
   
   public List<Id> loadCourseIdsByParticipantUserId(Id userId)
   {
      // DISTINCT lists a course once even when the user takes part in many of its messages. A user
      // with no rows gets an empty list.
      String queryStr = "SELECT DISTINCT cm.crsmain_pk1 FROM "
           + "course_msg cm, course_msg_participant cmp WHERE cmp.course_msg_pk1 = cm.pk1 "
           + "AND cmp.users_pk1 = ?";

      JdbcQueryHelper queryHelper = new JdbcQueryHelper(queryStr);
      try
      {
         // JDBC parameters are 1-based, so this binds the single placeholder in the WHERE clause.
         queryHelper.setId(1,  userId);
         queryHelper.executeQuery();
         
         List<Id> courseIds = new ArrayList<Id>(); 
         while(queryHelper.next())
         {
            courseIds.add(queryHelper.getId(1, Course.DATA_TYPE));
         }
         
         return courseIds;
      }
      finally
      {
         // Runs whether the query succeeds or throws, so the helper's resources are released on
         // every path.
         queryHelper.close();
      }
   }
   
   public void deleteByMessageIdAndUserIdAndFolderId(Id messsageId, Id userId, String folderId, boolean isSystemFolder) throws PersistenceException
   {
      ExternalModificationQuery query =
         ExternalQueryFactory.getInstance()
               .loadModify("message/message/delete.participant.from.message");
      query.setValue(COURSE_MESSAGE_ID, messsageId);
      query.setValue(USER_ID, userId);
      populateFolderQueryValues(query, isSystemFolder, folderId);
      getDAOSupport().execute(query);
   }
   
   public static void populateFolderQueryValues(ExternalModificationQuery query, boolean isSystemFolder, String folderId) throws PersistenceException
   {
     // The flag is set as a query variable. Exactly one folder value is then bound: systemLabel
     // for system folders, courseMessageFolderId for the rest.
     query.setVariable(IS_SYSTEM_FOLDER, isSystemFolder);
     if(isSystemFolder)
     {
       MessageBox.FolderType folderType = MessageBox.FolderType.getByDirectoryName(folderId);
       String systemLabel = null;
       // Only Inbox gets "message.inbox". Every other system folder type falls through to
       // "message.sent".
       if(folderType.equals(MessageBox.FolderType.Inbox))
       {
         systemLabel = "message.inbox";
       }
       else
       {
         systemLabel = "message.sent";
       }
               
       query.setValue(SYSTEM_LABEL, new StringWrapper(systemLabel, false));
     }
     else
     {
       // For example, a folderId string is turned into an Id of the CourseMessageFolder data type
       // before it is bound.
       query.setValue(COURSE_MESSAGE_FOLDER_ID, Id.generateId(CourseMessageFolder.DATA_TYPE, folderId));
     }   
   }
  
   /**
    * Get a list of CourseMessageParticipant objects for a given course Id
    * @param courseId The course Id to load messages for
    * @return a list of CourseMessageParticipant objects
    */
   public List<CourseMessageParticipant> loadAllByCourseId(Id courseId)
   {
      ExternalSelectQuery query =
            ExternalQueryFactory.getInstance().loadSelect("message/message/load.all.participants.by.courseId",
                  getMap());
      // The parameter name here is a literal rather than one of the class constants, so it must
      // match the name used by the external query.
      query.setValue("courseId", courseId);
      List<CourseMessageParticipant> participants = getDAOSupport().loadList(query);
      return participants;
   }
}
