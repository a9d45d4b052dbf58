/*
 * Resolves the registered PersistenceService through BbServiceManager on each call, keeping no
 * instance of its own.
 */
package blackboard.platform.persistence;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class PersistenceServiceFactory
{
  public final static PersistenceService getInstance()
  {
    return (PersistenceService)BbServiceManager.safeLookupService(PersistenceService.class);
  }
}
