package blackboard.platform.context;

import java.io.File;

/**
 * Files registered here stay on disk until purgeTemporaryFiles runs at the end of the request.
 */
public interface TemporaryFileContext
{
  /**
   * Registers the supplied file as a temporary file to be purged at the end of the request
   * scope.
   * @param file The temporary File to purge.
   */
  public void registerTemporaryFile(File file);

  /**
   * Purges the temporary files registered in this TemporaryFileContext.
   */
  public void purgeTemporaryFiles();
}
