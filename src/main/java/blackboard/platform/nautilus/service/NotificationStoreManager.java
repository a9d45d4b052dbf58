package blackboard.platform.nautilus.service;

/**
 * The store of notification items and their recipients. What the platform uses of it is declared
 * by InternalNotificationStoreManager.
 */
public interface NotificationStoreManager
{
}
