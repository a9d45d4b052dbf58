package blackboard.platform.security;

/**
 * Which uploaded files are accepted, and which go through the XSS filter, by file type (extension)
 * and MIME type.
 */
public interface FileFilterConfiguration
{
  /**
   * Upload and filter checks are separate, so a type may be accepted for upload and still be
   * filtered.
   */
  public boolean isUploadPermittedFileType(String fileType);

  public boolean isUploadPermittedMimeType(String mimeType);

  public boolean isFilteredFileType(String fileType);

  public boolean isFilteredMimeType(String mimeType);
}
