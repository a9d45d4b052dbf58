package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.message.MessageBoxImplementationSpecificData;
import blackboard.data.message.MessageFolder;

import java.io.File;
import java.util.Map;

/**
 * Per-box flat file state; the two folder maps act as lazy caches and are null until first loaded.
 */
public class FlatFileSpecificData implements MessageBoxImplementationSpecificData
{
  private File _messageBoxDir;
  /**
   * The folderList.properties file inside the message box directory.
   */
  private File _pfPropFile;
  /**
   * Combined cache of system and personal folders, keyed by folder name.
   */
  private Map<String, MessageFolder> _folders;
  /**
   * Personal folders only, keyed by name; this is what the folder list file is written from.
   */
  private Map<String, MessageFolder> _personalFolders;
  
  /**
   * Retrieve the folder cache
   */
  public Map<String, MessageFolder> getFolders()
  {
    return _folders;
  }
  /**
   * Set the folder cache
   */
  public void setFolders(Map<String, MessageFolder> folders)
  {
    _folders = folders;
  }
  
  /**
   * Retrieve all personal folders in the message box.
   * @return Map - The collection of personal folders.
   */
  public Map<String, MessageFolder> getPersonalFolders()
  {
    return _personalFolders;
  }
  
  /**
   * Set the personal folders.
   * @param personalFolders - The collection of personal folders.
   */
  public void setPersonalFolders(Map<String, MessageFolder> personalFolders)
  {
    _personalFolders = personalFolders;
  }
    
  /**
   * Set the messageBoxDir 
   */
  public void setMessageBoxDir(File messageBoxDir)
  {
    this._messageBoxDir = messageBoxDir;
  }
  /**
   * Get the messageBoxDir 
   */
  public File getMessageBoxDir()
  {
    return _messageBoxDir;
  }
  
  /**
   * Set the pfPropFile 
   */
  public void setPfPropFile(File pfPropFile)
  {
    this._pfPropFile = pfPropFile;
  }
  /**
   * Get the pfPropFile 
   */
  public File getPfPropFile()
  {
    return _pfPropFile;
  }

}
