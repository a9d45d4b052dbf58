/*
 * Sets up persistence at startup, first for each virtual installation and then for the
 * administrative database. Each gets its persistence manager, which initializes its loaders and
 * persisters unless the fast-init property is true and then registers the cache listeners
 * contributed to an extension point. Virtual installations use one extension point and the
 * administrative database uses another. The bMgr local is reused for each manager in turn, and any
 * failure is rethrown as an InitializationException.
 */
package blackboard.persist;

import blackboard.base.InitializationException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Core Platform service which initializes persistence loaders and persisters
 * and registers cache listeners for every virtual installation and for the
 * administrative database.
 */
@PublicAPI
public class PersistenceInitializationService implements CorePlatformService, SingletonService {
  /**
   * Fast init param; when true, loaders and persisters are not initialized.
   */
  private static final String FAST_INIT_PARAM = "blackboard.service.persistence.param.fastInit";

  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException {
    try {

      List<VirtualInstallation> vList = VirtualInstallationManagerFactory.getInstance().getAllVirtualInstallations();
      Iterator<VirtualInstallation> iter = vList.iterator();
      // Boolean.valueOf returns false for a missing (null) property or for any value other than
      // "true" in any case, so full initialization is the default.
      boolean fastInit = Boolean.valueOf(config.getBbProperty(FAST_INIT_PARAM));
      BbPersistenceManager bMgr = null;

      while (iter.hasNext()) {
        VirtualInstallation vInst = iter.next();
        bMgr = BbPersistenceManager.getInstance(vInst);

        if (!fastInit) {
          bMgr.initLoadersAndPersisters();
        }

        // The lookup runs inside the loop, so every installation's manager registers every
        // listener found under the virtual-installation point.
        Collection<CacheListener> cacheListeners = ExtensionRegistryFactory.getInstance()
            .getExtensions("blackboard.platform.viCacheListener");
        for (CacheListener cacheListener : cacheListeners) {
          LogServiceFactory.getInstance().logInfo(
              "PersistenceInitializationService.init(): registering cacheListener " + cacheListener.getName());
          bMgr.registerCacheListener(cacheListener);
        }
      }

      // The cast requires the factory to return a Bb6PersistenceService; any other type causes a
      // ClassCastException, which is wrapped below.
      bMgr = ((Bb6PersistenceService) PersistenceServiceFactory.getInstance()).getAdministrativeDbPersistenceManager();

      if (!fastInit) {
        bMgr.initLoadersAndPersisters();
      }

      Collection<CacheListener> cacheListeners = ExtensionRegistryFactory.getInstance()
          .getExtensions("blackboard.platform.adminCacheListener");
      for (CacheListener cacheListener : cacheListeners) {
        LogServiceFactory.getInstance().logInfo(
            "PersistenceInitializationService.init(): registering cacheListener " + cacheListener.getName());
        bMgr.registerCacheListener(cacheListener);
      }
    }
    catch (Throwable t) {
      // Catching Throwable also catches Errors, so each one is first handed to checkForThreadDeath
      // before being wrapped.
      ExceptionUtil.checkForThreadDeath(t);
      throw new InitializationException(t);
    }
  }

  @Override
  public Class<?> getServiceInterface() {
    return PersistenceInitializationService.class;
  }
}
