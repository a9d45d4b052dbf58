package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Content file definitions.
 */
@PublicAPI
public interface ContentFileDef extends BbObjectDef
{

  /**
   * Action to do with the file. (Type: Enum)
   */
  public static final String ACTION = "Action";
  /**
   * Is recycled. (Type: boolean)
   */
  public static final String IS_RECYCLED = "IsRecycled";
  /**
   * Overall size of the file and its body.
   */
  public static final String SIZE = "Size";
  /**
   * File name.
   */
  public static final String NAME = "Name";
  /**
   * File title.
   */
  public static final String LINK_NAME = "LinkName";
  /**
   * This is RegistryId at the same time. Get it from registerFile() result...
   */
  public static final String CONTENT_ID = "ContentId";
  /**
   * This is a static string id prepended with first 6 characters of contentId.  We use this to 
   * maintain uniqueness even in the even the file is moved.  This is required because
   * we do not know the contentId until after all children have been injected. 
   **/
  public static final String BB_UUID = "BbUuid";
  
  /**
   * Child files. May be null. (Type: List)
   */
  public static final String CHILD_FILES = "ChildFiles";
  
  /**
   * Holds the Registry object in the attributes, not its id.
   */
  public final static String REGISTRY = "Registry";
  /**
   * Storage type of the file
   */
  public static final String STORAGE_TYPE = "StorageType";
}
