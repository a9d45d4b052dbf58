/*
 * Singleton platform service contract that hands out BbDatabase handles, either the default one or
 * one chosen by key.
 */
package blackboard.platform.db;

import blackboard.db.BbDatabase;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface JdbcService extends CorePlatformService, SingletonService
{
  public BbDatabase getDefaultDatabase();

  public BbDatabase getDatabaseByKey(String key);
}
