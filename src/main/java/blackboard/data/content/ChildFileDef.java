package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface ChildFileDef extends BbObjectDef
{
  /**
   * Action to do with the file. (Type: Enum)
   */
  public static final String ACTION = "Action";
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
   * If true, this file has been recycled.
   */
  public static final String IS_RECYCLED = "IsRecycled";

  /**
   * Return the parentId of the child file.
   */
  public static final String PARENT_ID = "ParentId";
  /**
   * Same key string as ContentFileDef.REGISTRY.
   */
  public final static String REGISTRY = "Registry";
}
