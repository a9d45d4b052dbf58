package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.api.PublicAPI;

/**
 * A loader of objects of one kind; the twin of {@link Persister}. The persistence manager creates the bound
 * implementation and initializes it.
 */
@PublicAPI
public interface Loader
{
  /**
   * The persistence manager calls this when it creates the loader, passing itself and the
   * application version.
   */
  void init( BbPersistenceManager mgr, AppVersion appVersion );

  AppVersion getAppVersion();
}
