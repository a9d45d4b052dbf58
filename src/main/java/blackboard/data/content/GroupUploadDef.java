package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

/**
 * An interface for defining the GroupUpload fields
 * 
 * 
 */

@PublicAPI
public interface GroupUploadDef extends UploadDef
{
  /**
   * Attribute key for the group id of the upload.
   */
  public static final String GROUP_ID = "GroupId";
}
