package blackboard.platform.log;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.impl.LogServiceProxy;

@PublicAPI
public class LogServiceFactory {

    /**
     * Returns the instance of the LogService to be used during processing.
     * If the LogService has not been initialized yet, a proxy is returned.
     *
     * @return the LogService instance
     */
    public static final LogService getInstance() {

        // A proxy is returned before the service is up, so callers always receive a LogService
        // even during startup.
        if (BbServiceManager.isServiceInitialized(LogService.class.getName())) {
            return (LogService) BbServiceManager.safeLookupService(LogService.class);
        } else {
            // service not initialized yet
            return new LogServiceProxy();
        }

    }
}
