package blackboard.platform.service;

/**
 * Interface for detecting when ServiceManagerImpl has completed startup and system is ready to receive requests
 */
public interface ServiceNotifications {

    /**
     * Signal received when startup has completed
     */
    default void startupComplete() {
    }

    /**
     * Signal received when the system is ready to receive requests
     */
    default void learnStartupComplete() {
    }
}
