package blackboard.util.upload;

import blackboard.platform.filesystem.MultipartRequest;

import java.util.LinkedList;
import java.util.List;

/**
 * Chooses among file upload handlers for one multipart request.
 */
public class FilePickerResults
{
  private static final String CS_FILE_UPLOAD_TYPE = "blackboard.cms.util.upload.CSFileUploadHandler";

  /**
   * Order matters: handlers are asked in insertion order and the first non-null upload wins, so
   * the local handler always takes precedence.
   */
  private static final List<FileUploadHandler> UPLOAD_TYPES = new LinkedList<FileUploadHandler>();

  static
  {
    FileUploadHandler local = new LocalFileUploadHandler();
    if (local != null)
    {
      UPLOAD_TYPES.add(local);
    }

    // Optional handler, loaded by name, so this class compiles and runs without the content system
    // classes; it is skipped when absent or not instantiable.
    FileUploadHandler contentSystem = getCSFileUploadHandler();
    if(contentSystem != null)
    {
      UPLOAD_TYPES.add(contentSystem);
    }
  }

  /**
   * Returns null instead of failing when the class is missing or cannot be instantiated, leaving
   * the local handler as the only source.
   */
  private static FileUploadHandler getCSFileUploadHandler()
  {
    try
    {
      // Content System specific FileUploadHandler, loaded only if present
      final Class<?> contentSystemFileUploadType = Class.forName(CS_FILE_UPLOAD_TYPE);
      return (FileUploadHandler)contentSystemFileUploadType.newInstance();
    }
    catch(ClassNotFoundException e)
    {
      return null;
    }
    catch(InstantiationException | IllegalAccessException e)
    {
      return null;
    }
  }

  private final MultipartRequest _multipartRequest;

  /**
   * File picker results utility constructor
   * @param request the multipart request holding the uploads
   */
  public FilePickerResults(MultipartRequest request)
  {
    _multipartRequest = request;
  }

  /**
   * Factory method to obtain the correct file upload.
   * @return a file upload from whatever file source has it
   * @throws FileUploadException
   */
  public FileUpload getFileUpload(String paramName) throws FileUploadException
  {
    // Returns null when no handler recognises the parameter, so callers must check for null rather
    // than expect an exception.
    for(FileUploadHandler handler : UPLOAD_TYPES)
      {
        FileUpload upload = handler.getFileUpload(paramName, _multipartRequest);

        if(upload != null)
          {
            return upload;
          }
      }
    return null;
  }

}
