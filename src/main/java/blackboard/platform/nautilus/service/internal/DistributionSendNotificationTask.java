/*
 * Periodic backend task that asks the distribution manager to post ready notifications, but only
 * while notifications are enabled at the admin level; any failure is logged instead of thrown.
 */
package blackboard.platform.nautilus.service.internal;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.util.singleton.SingletonTimerTask;

@BackendProcess
public class DistributionSendNotificationTask extends SingletonTimerTask
{
  /**
   * Lock name handed to the SingletonTimerTask superclass by the constructor.
   */
  private static final String LOCK_ID = "bb.distribution.sendnotification";

  public DistributionSendNotificationTask()
  {
    super(LOCK_ID);
  }

  public void execute()
    throws Exception
  {
    try
    {
      if (InternalNotificationStoreManagerFactory.getInstance().isNotificationsEnabled())
      {
        DistributionManagerFactory.getInstance().postReadyNotifications(null);
      }
    }
    catch (Exception e)
    {
      // Exceptions from the check or the post stop here, so execute does not rethrow them; they
      // are logged with a localized message from the notification bundle.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("notification");
      String str = bundle.getString("distribution.send.notification.failure");
      LogServiceFactory.getInstance().logError(str, e);
    }
  }
}
