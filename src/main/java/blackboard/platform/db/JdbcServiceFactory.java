/*
 * Returns the registered JdbcService via BbServiceManager.safeLookupService, cast to its
 * interface; keeps no state itself.
 */
package blackboard.platform.db;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class JdbcServiceFactory
{
  public static final JdbcService getInstance()
  {
    return (JdbcService) BbServiceManager.safeLookupService(JdbcService.class);
  }
}
