/*
 * Platform service whose initialization registers the searchwidgets web application, found in the
 * webapps folder of the configured install directory, with the servlet container adapter; any
 * failure is rethrown as InitializationException.
 */
package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.platform.servlet.ContainerAdapterFactory;

import java.io.File;

@Deprecated
@PublicAPI
public class LicenseValidationService
  implements CorePlatformService, SingletonService
{

  @Override
  public void serviceInit(ConfigurationService bbConfig)
    throws InitializationException 
  {
    try {
      File bbDir      = bbConfig.getBlackboardDir();
      File webappsDir = new File(bbDir, "webapps");

      ContainerAdapter adapter = ContainerAdapterFactory.getContainerAdapter();
      adapter.registerWebApp(new File(webappsDir, "searchwidgets"), "searchwidgets", null);
    } 
    catch(Exception exc) 
    {
      throw new InitializationException(exc);
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    // Reports the concrete class itself, not an interface, as the service type.
    return this.getClass();
  }
}
