package blackboard.util.upload;

import blackboard.platform.filesystem.MultipartRequest;

/**
 * A source of uploaded files (local upload, content system, ...).
 */
public interface FileUploadHandler
{
  /**
   * @return the upload of the request parameter, or null if this source has none
   */
  FileUpload getFileUpload( String paramName, MultipartRequest request ) throws FileUploadException;
}
