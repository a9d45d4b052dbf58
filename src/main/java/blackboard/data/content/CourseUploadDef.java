package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

/**
 * An interface for defining the CourseUpload fields
 * 
 * 
 */

@PublicAPI
public interface CourseUploadDef extends UploadDef
{
  /**
   * Attribute key for the upload comments.
   */
  public static final String COMMENTS = "Comments";
  public static final String STATUS = "Status";
}
