package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.api.PublicAPI;

/**
 * The generic persistence API.
 */
@PublicAPI
public interface Persister {
  /**
   * 
   * @param mgr
   *          manager for this persister
   * @param appVersion
   *          information about the caller
   */
  void init(BbPersistenceManager mgr, AppVersion appVersion);

  /**
   * Gets the application version for the calling application.
   * 
   * @return applicationVersion information about the calling application
   */
  AppVersion getAppVersion();
}
