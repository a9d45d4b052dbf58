/*
 * Runs periodic notification maintenance. Each run reads the current time once. When notifications
 * are enabled, it does due housekeeping, posts digest emails if the admin digest time has arrived,
 * and removes stale notification recipients if the configured removal time has arrived. Both
 * schedule checks compare the current time against the previous run's time, kept in a static field
 * that init seeds and execute replaces at the end of every run that completes.
 */
package blackboard.platform.nautilus.service.internal;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.Calendar;

/**
 * Performs due notification housekeeping, sends digest emails at the configured digest time
 * and removes stale notification recipients at the configured removal time.
 */
@BackendProcess
public class NotificationRemoveStaleDataTask extends SingletonTimerTask
{
  /**
   * Handed to the superclass constructor as this task's lock identifier.
   */
  private static final String LOCK_ID = "bb.remove.stale.notification.data";
  private static final String STALE_DATA_REMOVAL_TIME_PROPERTY = "nautilus.staleDataRemove.executionTime";
  private static final String DEFAULT_STALE_DATA_REMOVAL_TIME = "1:00";
  /**
   * Static, so it is shared by every instance; it holds the time of the previous completed run, or
   * of init before the first run.
   */
  private static Calendar _lastCheckTime = null;

  public NotificationRemoveStaleDataTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _lastCheckTime = Calendar.getInstance();
  }

  @Override
  public void execute() throws Exception
  {
    final InternalNotificationStoreManager notificationManager = InternalNotificationStoreManagerFactory.getInstance();
    // Read once, so both schedule checks and the stored last-check time use the same instant.
    Calendar currentTime = Calendar.getInstance();
    if (notificationManager.isNotificationsEnabled())
    {
      // Housekeeping and digest failures are logged and swallowed, so the stale-data removal below
      // still runs.
      try
      {
        notificationManager.performDueNotificationHousekeeping();
        final NotificationGeneralSetting setting = InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(
            NotificationGeneralSetting.AdminAttribute.DEFAULT_SEND_DIGEST_TIME, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
        // With no admin digest time setting, no digest is posted on this run.
        if (setting != null)
        {
          final String executionTime = setting.getAttributeValue();
          if (NautilusToolbox.hasScheduledTimeArrived(executionTime, currentTime, _lastCheckTime))
          {
            DistributionManagerFactory.getInstance().postDigestEmail();
          }
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error while performing due notification handling or sending digest emails", e);
      }

      // Falls back to "1:00" when the property is absent.
      String staleDataRemovalTime  = NautilusToolbox.getNautilusProperties().getProperty(STALE_DATA_REMOVAL_TIME_PROPERTY, DEFAULT_STALE_DATA_REMOVAL_TIME);
      if (NautilusToolbox.hasScheduledTimeArrived(staleDataRemovalTime, currentTime, _lastCheckTime))
      {
        notificationManager.removeStaleNotificationRecipients();
      }
    }
    // Runs whether or not notifications are enabled. It is skipped if stale-recipient removal
    // throws, so the next run reuses the older check time.
    _lastCheckTime = currentTime;
  }
}
