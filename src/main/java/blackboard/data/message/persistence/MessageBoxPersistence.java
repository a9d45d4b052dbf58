package blackboard.data.message.persistence;

import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Storage of a user's per-course message box and its folders.
 */
public interface MessageBoxPersistence {
  
  /**
   * Creates the message box of a user in a course.
   * 
   * @param owner The user this message box is for
   * 
   * @param course The current course context
   * 
   * @param init if true, the folder objects will be initted now
   * 
   * @return The initialized MessageBox instance. 
   */
  MessageBox initMessageBox(User owner, Course course, boolean init) throws MessageLoadingException;

  /**
   * Returns a list of user created folders for the current course/user context.
   * 
   * @param msgBox
   * 
   * @return the personal folders
   * 
   * @throws MessageLoadingException
   */
  List<MessageFolder> loadPersonalFolders(MessageBox msgBox) throws MessageLoadingException;

  /**
   * Delete a user folder for the current course. Note: this should never been called with a prescribed folder.
   * 
   * @param folderName
   * 
   * @throws MessagePersistingException
   */
  void deletePersonalFolder(MessageBox msgBox, String folderName) throws MessagePersistingException;
  
  /**
   * Bulk form of deletePersonalFolder. Prescribed folder names must not be passed here either.
   */
  void deletePersonalFolders(MessageBox msgBox, Collection<String> folderNames) throws MessagePersistingException;
  
  /**
   * Returns all folders of the box, keyed by folder name.
   */
  Map<String, MessageFolder> getFolders(MessageBox msgBox) throws MessageLoadingException;

  /**
   * Interface to create and save a new personal folder.
   * 
   * @param msgBox The message box the folder is created in.
   * @param oid The new folder's name.
   * 
   * @return MessageFolder New folder.
   * @throws MessagePersistingException
   */
  MessageFolder createPersonalFolder(MessageBox msgBox, String oid) throws MessagePersistingException;
}
