/*
 * Wraps the file that a multipart request holds for the parameter as an upload, and returns null
 * when the request has none.
 */
package blackboard.util.upload;

import blackboard.platform.filesystem.MultipartRequest;

import java.io.File;

/**
 * Files uploaded with the request itself (multipart parts).
 */
public class LocalFileUploadHandler implements FileUploadHandler
{
  public FileUpload getFileUpload( String paramName, MultipartRequest request )
  {
    File file = request.getFileFromParameterName( paramName );
    return ( file == null ) ? null : new FileUpload( file );
  }
}
