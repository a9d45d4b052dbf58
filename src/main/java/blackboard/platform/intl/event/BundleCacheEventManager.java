/*
 * Singleton event manager that passes a locale name to the registered bundle-cache listeners so
 * each can flush that locale's bundles. Listeners come from getHandlers(), inherited from
 * BaseEventManager, which is tied to the listener extension point through getExtensionName.
 */
package blackboard.platform.intl.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Collection;

public class BundleCacheEventManager extends BaseEventManager<BundleCacheEventListener> {

    public static final IFactory<BundleCacheEventManager> Factory = SingletonFactory.getFactory(new BundleCacheEventManager());

    protected BundleCacheEventManager() {
        // No public constructor.
    }

    public void fireEvent(String localeName) {
        // A null or empty locale name fires nothing, so no listener ever receives one.
        if (StringUtil.isEmpty(localeName)) {
            return;
        }

        Collection<BundleCacheEventListener> listeners = getHandlers();
        for (BundleCacheEventListener listener : listeners) {
            // Each listener's exception is logged and swallowed, so one failing listener does not
            // stop the rest from being called.
            try {
                listener.flushBundleCache(localeName);
            } catch (Exception e) {
                String msg = String.format("Listener failed for locale %s", localeName);
                LogServiceFactory.getInstance().logError(msg, e);
            }
        }
    }

    @Override
    protected String getExtensionName() {
        return BundleCacheEventListener.EXTENSION_POINT;
    }
}
