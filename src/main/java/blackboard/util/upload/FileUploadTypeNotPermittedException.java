package blackboard.util.upload;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * This exception is thrown when an attempt is made to import a file which does not have the correct extension.
 *
 */
public final class FileUploadTypeNotPermittedException extends FileUploadException
{
  /**
   * Constructs an <code>FileUploadTypeNotPermittedException</code> for the specified message.
   *
   * @param msg message
   */
  private FileUploadTypeNotPermittedException(String msg)
  {
    super(msg);
  }

  /**
   * Creates a FileUploadTypeNotPermittedException with the appropriate message.
   *
   * @param fileName name of the file which was attempted to be uploaded
   * @return the new exception
   */
  public static FileUploadTypeNotPermittedException create(String fileName)
  {
    // The message is localised through the "common" bundle, with the rejected file name
    // substituted into it.
    BundleManager bundleManager = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleManager.getBundle("common");
    String msg = bundle.getString("common.error.file.cannot.upload", fileName);
    return new FileUploadTypeNotPermittedException(msg);
  }
}
