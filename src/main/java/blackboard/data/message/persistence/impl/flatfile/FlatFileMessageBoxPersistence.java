package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.UuidFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stores a message box and its personal folder list under the course messaging directory, one
 * directory per user with a folderList.properties file mapping folder name to label.
 */
public class FlatFileMessageBoxPersistence implements MessageBoxPersistence
{
  private BbResourceBundle _bundle = getBundle();
 
  public MessageBox initMessageBox(User user, Course course, boolean ignoreMembership)
      throws MessageLoadingException {
    // The legacy directory is moved before the box is built, so the box is always initialized
    // against the new per-user-id location.
    return initMessageBox(user,course,getOrFixMessageBoxLocation(user,course));
  }
  
  /**
   * Construct a message box instance and initialize it as needed.
   * 
   * Note that the returned instance may have the initialization specific data
   * populated as required by the provider.
   * 
   * @param user - The user associated with the box.
   * @param course - The course associated with the box.
   * @param messageBoxDir - The directory holding the message box.
   * 
   * @return MessageBox - The message box instance.
   */
  public static MessageBox initMessageBox(User user, Course course, File messageBoxDir)
    throws MessageLoadingException
  {
    try
    {
      // The box is tied to the flat file factory, so folder and message persistence obtained
      // through it stay in this implementation.
      MessageBox box = new MessageBox(user, course, new FlatFilePersistenceFactory());
      
      FlatFileSpecificData flatFileBox = new FlatFileSpecificData();
      flatFileBox.setMessageBoxDir(messageBoxDir);
      
      // Ensure we have the directory in place
      FileUtilEx.mkdirs(messageBoxDir);
      
      File pf = new File(messageBoxDir, "folderList.properties");
      // The folder list file must exist afterwards because personal folders are only loaded when
      // it exists; any failure here surfaces as a MessageLoadingException.
      FileUtil.createNewFile(pf, true);
      flatFileBox.setPfPropFile(pf);
      
      box.setImplementationSpecificData(flatFileBox);
      
      return box;      
    }
    catch(Exception e)
    {
      throw new MessageLoadingException(FlatFileMessageBoxPersistence.getBundle().getString("message.error.messagebox.load"), e);
    }
  }
  
  /**
   * Returns the per-user-id directory, first moving a directory stored under the old user-name
   * path if one is still present.
   */
  public static File getOrFixMessageBoxLocation(User user, 
                                                Course course)
      throws MessageLoadingException
  {
    try
    {
      // Manage the location of the message box if needed.
      CourseFileManager cMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      
      File messageBoxDir = getMessageBoxDir(user,course,cMgr);
      File legacyBoxDir = getLegacyMessageBoxDir(user,course,cMgr);
      
      // Only the legacy directory is checked, so once moved the next call finds nothing to move
      // and just returns the new path.
      if(legacyBoxDir.exists())
      {
        // Move the directory to the new location
        FileUtil.moveDirectory(legacyBoxDir, messageBoxDir);
      }
      
      return messageBoxDir;      
    }
    catch(Exception e)
    {
      throw new MessageLoadingException(FlatFileMessageBoxPersistence.getBundle().getString("message.error.messagebox.load"), e);
    }
  }
  
  /**
   * Loads the message box personal folders and updates the cache.
   * @param messageBox - The message box to load.
   * @return Map - The users personal folders.
   */
  public Map<String, MessageFolder> loadPersonalFoldersAsLookupMap(MessageBox messageBox)
      throws MessageLoadingException
  {
    try
    {
      FlatFileSpecificData flatFileBox = (FlatFileSpecificData)messageBox.getImplementationSpecificData();
      
      // Loads from disk only on the first call; later calls return the cached map. If the file is
      // missing the cache stays null and null is returned.
      if((null == flatFileBox.getPersonalFolders()) && (null != flatFileBox.getPfPropFile()) && (flatFileBox.getPfPropFile().exists()))
      {
        Properties folderListProperties = FileUtil.loadPropertiesFromFile(flatFileBox.getPfPropFile());
        
        // Create folder instances
        Enumeration<?> e = folderListProperties.propertyNames();
        // The empty map is set before the loop so a file with no entries still yields an empty,
        // cached map rather than null.
        flatFileBox.setPersonalFolders(new HashMap<String, MessageFolder>());
        
        while(e.hasMoreElements())
        {
          String name = (String)e.nextElement();
          String label = (String)folderListProperties.get(name);
          
          // Each property key is the folder name and its value the folder label.
          MessageFolder pFolder = new MessageFolder(messageBox, name, label, 
              messageBox.getNewCourseMessageFolderPersistenceInstance());
          
          flatFileBox.getPersonalFolders().put(name, pFolder);
        }
      }
      
      return flatFileBox.getPersonalFolders();
    }
    catch(Exception e)
    {
      throw new MessageLoadingException(_bundle.getString("message.error.personal.folder.load"), e);
    }
  }

  /**
   * Load the personal folders of the message box.
   * @param messageBox - The message box to load.
   * @return List<MessageFolder> - The list of folders associated with the message box.
   * @throws MessageLoadingException Thrown when problems occurred accessing persistence.
   */
  public List<MessageFolder> loadPersonalFolders(MessageBox messageBox)
      throws MessageLoadingException
  {
    try
    {
      List<MessageFolder> f = new ArrayList<MessageFolder>();
      
      // The map is loaded twice, but the second call returns the cached map, so no extra file read
      // happens.
      if(loadPersonalFoldersAsLookupMap(messageBox).size() > 0)
      {
        f.addAll(loadPersonalFoldersAsLookupMap(messageBox).values());
      }
     
      return f;
    }
    catch(Exception e)
    {
      throw new MessageLoadingException(_bundle.getString("message.error.personal.folder.load"), e);
    }
  }
  
  /** The old location of the message box. */
  private static File getLegacyMessageBoxDir(User user, 
                                             Course course,
                                             CourseFileManager cMgr)
      throws FileSystemException
  {
    // Legacy path keyed by user name; the current path below is keyed by the user id instead.
    return new File(cMgr.getMessagingDirectory(course.getId()), "users/" + user.getUserName());
  }
  
  /**
   * Retrieve the location of the message box.
   * @param user - The user associated with the box.
   * @param course - The course associated with the box.
   * @param cMgr - The course file manager instance.
   */
  public static File getMessageBoxDir(User user, Course course, CourseFileManager cMgr)
      throws FileSystemException
  {
    return new File(cMgr.getMessagingDirectory(course.getId()), getMessageBoxDirPathInCourse(user));
  }
  
  private static String getMessageBoxDirPathInCourse(User user)
  {
    return getMessageBoxDirPathInCourse(user.getId());
  }
  
  private static String getMessageBoxDirPathInCourse(Id userId)
  {
    // Example: a user whose external id string is "_5_1" gets "users/_5_1".
    return "users/" + userId.toExternalString();
  }
  
  /**
   * Delete the personal folder.
   * @param box - The message box associated with the folder.
   * @param name - The name of the folder to delete.
   * @throws MessagePersistingException
   */
  public void deletePersonalFolder(MessageBox box, String name)
    throws MessagePersistingException
  {
    // Deletes the folder in memory and storage first, then rewrites the list file from the
    // remaining cached folders.
    deleteAndUpdatePersonalFolder(box, name);
    
    FlatFileSpecificData flatFileBox = (FlatFileSpecificData)box.getImplementationSpecificData();
    
    try
    {
      // Save.
      FileUtil.writePropertyFile(flatFileBox.getPfPropFile(), 
          getFolderListProperties(loadPersonalFoldersAsLookupMap(box)));
    }
    catch(Exception e)
    {
      throw new MessagePersistingException(e);
    }
  }
  
  /**
   * Removes every named folder, then writes the list file once rather than per folder.
   */
  public void deletePersonalFolders(MessageBox box, Collection<String> names)
      throws MessagePersistingException
  {
    FlatFileSpecificData flatFileBox = (FlatFileSpecificData)box.getImplementationSpecificData();
    
    for(String folderName: names)
    {
      // A failure stops the loop, leaving earlier folders deleted but the list file not yet
      // rewritten.
      deleteAndUpdatePersonalFolder(box, folderName);
    }
    
    try
    {
      // Save.
      FileUtil.writePropertyFile(flatFileBox.getPfPropFile(), 
          getFolderListProperties(loadPersonalFoldersAsLookupMap(box)));
    }
    catch(Exception e)
    {
      throw new MessagePersistingException(e);
    }
  }
  
  private void deleteAndUpdatePersonalFolder(MessageBox box, String name)
      throws MessagePersistingException
  {
    try
    {
      Map<String, MessageFolder> pf = loadPersonalFoldersAsLookupMap(box);
      MessageFolder f = pf.get(name);
      
      // A name not in the personal folders is skipped for delete but still removed from both maps.
      if(null != f)
      {
        f.delete();
      }
      
      Map<String, MessageFolder> folders = box.getFolders();
      
      // Removing from both maps keeps the combined folder cache and the personal folder cache
      // consistent.
      folders.remove(name);
      pf.remove(name);
    }
    catch(Exception e)
    {
      throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
    }
  }
  
  /**
   * Retrieve the standard properties that will be used when saving the personalized folders.
   * @param folders - The list of folders to place in the properties file.
   */
  private static Properties getFolderListProperties(Map<String, MessageFolder> folders)
    throws MessageLoadingException
  {
    try
    {
      Properties flp = new Properties();
      
      for(MessageFolder mf: folders.values())
      {
        // Written as name to label, the same shape that loadPersonalFoldersAsLookupMap reads back.
        flp.put(mf.getName(), mf.getLabel());
      }
      
      return flp;
    }
    catch(Exception e)
    {
      throw new MessageLoadingException(FlatFileMessageBoxPersistence.getBundle().getString("message.error.personal.folder.list"), e);
    }
  }
  
  /** Retrieve the resource bundle */
  private static BbResourceBundle getBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("messaging");
  }
  
  /** Lazy load the folders and retrieve them as a map keyed by folder name. */
  public Map<String, MessageFolder> getFolders(MessageBox box)
      throws MessageLoadingException
  {
    FlatFileSpecificData flatFileBox = (FlatFileSpecificData)box.getImplementationSpecificData();
    
    // Built once per box: inbox and sent first, then personal folders; a personal folder sharing a
    // system folder's name would replace it in this map.
    if(null == flatFileBox.getFolders())
    {
      try
      {
        flatFileBox.setFolders(new HashMap<String, MessageFolder>());
        flatFileBox.getFolders().put(box.getInboxFolder().getName(), box.getInboxFolder());
        flatFileBox.getFolders().put(box.getSentFolder().getName(), box.getSentFolder());
        flatFileBox.getFolders().putAll(loadPersonalFoldersAsLookupMap(box));
      }
      catch(Exception e)
      {
        throw new MessageLoadingException(_bundle.getString("message.error.folder.load") + ".", e);
      }
    }
    
    return flatFileBox.getFolders();
  }
  
  /**
   * Create a new folder.
   * 
   * @param box - The message box associated with the folder.
   * @param label - The label of the folder.
   * 
   * @return MessageFolder - The persisted folder.
   */
  public MessageFolder createPersonalFolder(MessageBox box, String label)
      throws MessagePersistingException
  {
    try
    {
      // A fresh UUID is the folder name, so labels may repeat without colliding in the name-keyed
      // maps.
      String name = UuidFactory.createUuid();
      MessageFolder pFolder = MessageFolder.initMessageFolder(box, name, label);
      
      updatePersonalFolders(box, pFolder);
      
      return pFolder;
    }
    catch(Exception e)
    {
      throw new MessagePersistingException(_bundle.getString("message.error.system.folder.create"), e);
    }
  }
  
  /**
   * Update personal folders associated with the box.
   * @param box - The message box to persist.
   * @param folder - The folder that is being updated.
   */
  public void updatePersonalFolders(MessageBox box, MessageFolder folder)
    throws MessagePersistingException
  {
    // Adds or replaces the folder by name in both caches, then rewrites the whole list file; a
    // null folder does nothing.
    try
    {
      if(null != folder)
      {
        // Updated the overall folders map.
        Map<String, MessageFolder> f = getFolders(box);
        f.put(folder.getName(), folder);
        
        // Update the folder list
        Map<String, MessageFolder> pf = loadPersonalFoldersAsLookupMap(box);
        pf.put(folder.getName(), folder);
        
        FlatFileSpecificData flatFileBox = (FlatFileSpecificData)box.getImplementationSpecificData();
        
        FileUtil.writePropertyFile(flatFileBox.getPfPropFile(), getFolderListProperties(pf));
      }
    }
    catch(Exception e)
    {
      throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.update"), e);
    }
  }
}
