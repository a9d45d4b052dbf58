package blackboard.platform.filesystem;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * This class manages the instance of the {@link FileSystemService} interface. The service can be retrieved using the
 * aforementioned interface through the getInstance() method.
 *
 */

@PublicAPI
public class FileSystemServiceFactory
{

  /**
   * Looks up the instance of {@link FileSystemService} and returns it to the caller.
   * 
   * @return instance of {@link FileSystemService}
   */ 
  public static final FileSystemService getInstance()
  {
    // The cast is needed because the lookup is not generic; the service is registered under the
    // FileSystemService interface.
    return (FileSystemService) BbServiceManager.safeLookupService(FileSystemService.class);
  }
}
