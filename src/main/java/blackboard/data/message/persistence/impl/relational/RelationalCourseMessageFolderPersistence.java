/*
 * Persists course message folders through CourseMessageFolderDAO. save writes only personal
 * folders, using an id built from the folder name, while createPersonalFolder lets the DAO assign
 * one. delete rejects system folders, then in one transaction deletes each message in the folder
 * before the folder row itself.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.ValidationException;
import blackboard.data.message.FolderDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.Connection;
import java.util.List;

/**
 * This is the implementation of CourseMessageFolderPersistence where each
 * folder is persisted through the CourseMessageFolderDAO.
 */
public class RelationalCourseMessageFolderPersistence implements
    CourseMessageFolderPersistence
{

  public FolderDataHolder makeFolderDataHolder(MessageBox messageBox,
      String name, String label)
  {
    // The message box is not used; the holder carries only name and label.
    return new RelationalFolderDataHolder(name, label);
  }
  
  public void delete(final MessageFolder folder) throws MessagePersistingException
  {
    // Checked before any transaction starts and thrown unchecked, so callers see
    // IllegalArgumentException rather than MessagePersistingException.
    if ( folder.getIsSystemFolder() )
    {
      throw new IllegalArgumentException("Cannot delete system folder: "+folder.getLabel());
    }
    
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessageFolderPersistence.delete") 
      {
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          // Messages go before the folder row. The first message that fails is rethrown as
          // PersistenceException, which stops the remaining deletes and the folder removal; the
          // outer catch reports it as MessagePersistingException.
          List<Message> messages = folder.getMessageList();
          
          for (Message msg : messages)
          {
            try
            {
              msg.delete();
            }
            catch (MessagePersistingException e)
            {
              throw new PersistenceException(e);
            }
          }
    
          // The folder's name is used as the string form of its CourseMessageFolder id.
          CourseMessageFolderDAO.get().deleteById(
              Id.generateId(CourseMessageFolder.DATA_TYPE, folder.getName()));
        }
      });
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Could not delete message.", e);
    }
  }

  public void initMessageFolder(MessageFolder folder)
  {
    // Do nothing.
  }
  
  public void save(MessageBox box, MessageFolder messageFolder) throws Exception
  {
    // Folders that are not personal pass through save without anything being written.
    if (messageFolder.getIsPersonalFolder())
    {
      Id courseMessageFolderId =Id.generateId(
          CourseMessageFolder.DATA_TYPE, messageFolder.getName());
      persistPersonalFolder(box, messageFolder.getLabel(), courseMessageFolderId);
    }
  }

  public CourseMessageFolder createPersonalFolder(MessageBox box, String label)
      throws Exception
  {
    // A null id fails isValidPkId, so the record is persisted without a preset id.
    return persistPersonalFolder(box, label, null);
  }

  private CourseMessageFolder persistPersonalFolder(MessageBox box,
      String label, Id courseMessageFolderId)
  {
    CourseMessageFolder courseMessageFolder = new CourseMessageFolder();
    courseMessageFolder.setCourseId(box.getCourse().getId());
    courseMessageFolder.setUserId(box.getOwner().getId());
    courseMessageFolder.setLabel(label);
    // Personal folders are always non-default and are tied to the box's course and owner.
    courseMessageFolder.setDefault(false);

    // An id is set only when it is a valid key; otherwise it stays unset for persist.
    if (Id.isValidPkId(courseMessageFolderId))
    {
      courseMessageFolder.setId(courseMessageFolderId);
    }

    CourseMessageFolderDAO.get().persist(courseMessageFolder);
    return courseMessageFolder;
  }

  public CourseMessageFolder loadFolderById(Id folderId)
      throws PersistenceException, PersistenceRuntimeException
  {
    return CourseMessageFolderDAO.get().loadById(folderId);
  }

  
  
}
