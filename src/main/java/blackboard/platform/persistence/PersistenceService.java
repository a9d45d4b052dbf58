/*
 * Declares a singleton platform service that hands out two persistence managers, one backed by the
 * database and one by XML.
 */
package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface PersistenceService extends CorePlatformService,SingletonService
{
  public BbPersistenceManager getDbPersistenceManager();
  public BbPersistenceManager getXmlPersistenceManager();
}
