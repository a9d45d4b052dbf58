package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * Field name constants used in mapping objects and updating records in the data source.
 */
public interface AttemptFileDef extends BbObjectDef
{
  /**
   * These strings are attribute keys used by AttemptFile; renaming one changes the key under which
   * a value is stored and looked up.
   */
  public static final String ACTION = "Action";
  public static final String ATTEMPT_ID = "AttemptId";
  public static final String BB_UUID = "BbUuid";
  public static final String FILE_TYPE = "FileType";
  public static final String IS_RECYCLED = "IsRecycled";
  public static final String LINK_NAME = "LinkName";
  public static final String NAME = "Name";
  public static final String PARENT_ID = "ParentId";
  public static final String REGISTRY = "Registry";
  /**
   * The key is "FileSize", not "Size".
   */
  public static final String SIZE = "FileSize";
}
