package blackboard.data.content;

import blackboard.base.BbList;
import blackboard.platform.api.PublicAPI;

/**
 * The Folder interface defines the methods that deal with adding Content to a
 * Folder
 * 
 * 
 */
@PublicAPI
public interface Folder
{
  /**
   * Add Content to this Folder
   * 
   * @param content
   *          the Content item
   */
  public void addContent(Content content);

  /**
   * Add Content to this Folder at a specific index
   * 
   * @param index
   *          location
   * @param content
   *          Content item
   */
  public void addContent(Content content, int index);
  
  /**
   * Retrieves the child Contents.
   * 
   * @return the child Contents
   */
  public BbList<Content> getChildren();
}
