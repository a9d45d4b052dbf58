package blackboard.platform.nautilus.service.internal;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.nautilus.service.impl.NotificationStoreManagerImpl;

/**
 * Factory to use for notification store manager access. Responsible for returning a configured
 * NotificationStoreManager instance to the caller.
 */
public class InternalNotificationStoreManagerFactory
{
  /**
   * Reading the holder here initializes it when this factory class initializes. The manager and
   * its transactional wrapper are therefore built at that point, not at the first getInstance
   * call.
   */
  private static final InternalNotificationStoreManager INSTANCE
                                      = NotificationStoreManagerHolder.MANAGER;

  /**
   * This is a holder class used to pass the NotificationStoreManager instance back to the
   * factory class in a way that satisfies our requirements.
   *
   * 1) Thread-Safe - due to the Java static class initialization guarantees.
   * 2) Singleton - because only one instance is ever created by the classloader
   *                and the instance is not public
   * 3) Efficient - because we do not block at the getInstance method, even the
   *                first time
   */
  private static class NotificationStoreManagerHolder
  {
    /**
     * Wraps a new NotificationStoreManagerImpl through TransactionInterfaceFactory using the
     * interface type. getInstance returns this wrapper, not the bare implementation.
     */
    public static final InternalNotificationStoreManager MANAGER
                    = TransactionInterfaceFactory.getInstance(InternalNotificationStoreManager.class, new NotificationStoreManagerImpl());
  }

  /**
   * Returns an instance of the InternalNotificationStoreManager.
   *
   * @return Notification store manager instance
   */
  public static InternalNotificationStoreManager getInstance()
  {
    return INSTANCE;
  }
}
