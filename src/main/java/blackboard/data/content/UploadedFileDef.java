package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Entity Definition - UploadedFile
 * <p>
 * An interface which defines constants naming the properties of an uploaded file.
 *
 * @see UploadedFile
 */
@PublicAPI
public interface UploadedFileDef
    extends BbObjectDef
{
  /** 此项目的父项的Id */
  public static final String PARENT_ID = "ParentId";

  /**
   * Name of the uploaded file as stored.
   */
  public static final String FILE_NAME = "FileName";

  /** 文件的大小（以字节为单位） */
  public static final String FILE_SIZE = "FileSize";

  /**
   * Holds an UploadedFile.Action value; a new file defaults to LINK.
   */
  public static final String FILE_ACTION = "FileAction";

  public static final String LINK_NAME = "LinkName";

  /**
   * Read and written as a plain string; nothing here checks its format.
   */
  public static final String BB_UUID = "BbUuid";
  
  /**
   * Boolean flag; a new file starts with it false.
   */
  public static final String RECYCLED = "Recycled";
}
