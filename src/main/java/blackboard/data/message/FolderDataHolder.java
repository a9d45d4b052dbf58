package blackboard.data.message;

/**
 * Common view of a message folder, whatever the underlying folder implementation.
 * This top-level interface is not intended to provide implementations itself. 
 *
 */
public interface FolderDataHolder  
{
 
  /**
   * @return whether or not this is a system-defined folder, or not.
   */
  public boolean getIsSystemFolder();

  /**
   * @return a String identifier for this folder.
   */
  public String getIdentifer();
  

  /**
   * 
   * @param folderLabel  - Mutator method for the folder label
   */
  public void setLabel(String folderLabel);

  /**
   * 
   * @return the string label of this folder
   */
  public String getLabel();

  /**
   * Return the underlying folder implementation.
   * @return the folder-specific object
   */
  public Object getFolderSpecificImpl();
}
