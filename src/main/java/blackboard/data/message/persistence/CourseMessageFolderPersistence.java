package blackboard.data.message.persistence;

import blackboard.data.message.FolderDataHolder;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessagePersistingException;

/**
 * Storage operations for message folders, the prescribed ones and the personal ones alike.
 */
public interface CourseMessageFolderPersistence {

  /**
   * Delete a message folder.
   * 
   * @throws MessagePersistingException
   */
  void delete(MessageFolder folder) throws MessagePersistingException;

  /**
   * Creates the data holder for a folder of the message box.
   * 
   * @param msgBox the message box the folder belongs to
   * 
   * @return the folder data holder.
   */
  FolderDataHolder makeFolderDataHolder(MessageBox msgBox, String personalFolderName, String label);

  /**
   * Prepares a folder after construction so it can be used with its storage.
   */
  void initMessageFolder(MessageFolder folder);
  
  /**
   * Persists the folder inside the given box.
   */
  void save(MessageBox msgBox, MessageFolder folder) throws Exception;
}
