package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.platform.extension.ExtensionUtil;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/*
 * Distributor extension factory
 * 
 */
public class DistributorFactory
{
  /**
   * retrieves all the distributor extensions that are registered via extensions.
   * Does NOT include the FAKE_DASHBOARD_DISTRIBUTOR.
   * @return
   */
  public static Collection<Distributor> getRegisteredDistributors()
  {
    // Only extensions under this point are listed; the dashboard distributor is added separately.
    Collection<Distributor> extensions = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.distributor");
    return extensions;
  }

  /**
   * Retrieves all distributor extensions registered via extensions as well as
   * {@link #FAKE_DASHBOARD_DISTRIBUTOR} which is an internal dashboard distributor that is not registered via extensions.
   * @return
   */
  public static List<Distributor> getRegisteredAndInternalDistributors()
  {
    ArrayList<Distributor> distributors = new ArrayList<Distributor>(getRegisteredDistributors());
    // The dashboard distributor is always added last, after the registered extensions.
    distributors.add(DistributorFactory.FAKE_DASHBOARD_DISTRIBUTOR);
    return distributors;
  }

  /**
   * Return distributor extension point/instance with a given uniqueIdentifier
   * @param key
   * @return distributor with matching key or null if no such distributor
   */
  public static Distributor getDistributor(String key)
  {
    // The key is qualified with the platform namespace, so callers pass short keys such as "EM".
    String extensionId = ExtensionUtil.getUniqueIdentifier("blackboard.platform", key);
    return (Distributor)ExtensionRegistryFactory.getInstance().getExtension(extensionId);
  }

  //Constant details for the dashboard distributor
  public static final Distributor FAKE_DASHBOARD_DISTRIBUTOR = new Distributor()
  {
    public DistributorCharacteristics getDistributorCharacteristics()
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus_messages");
      HashMap<String, String> labels = new HashMap<String, String>();
      labels.put("distributorName", bundle.getString("nautilus.dashboard.distributor.name"));
      //Fake the characteristics, which shouldn't matter
      return new DistributorCharacteristics("DA", "nautilus.settings.method.dashboard", true, 0, getAdminSettingAvailablityMap(), labels);
    }

    // This accepts messages and discards them; dashboard display does not depend on this call.
    public void postNotifications(List<DistributionMessage> distributionInfo) throws DistributionException
    {
      //We don't actually do anything here
    }

    public boolean isEnabled()
    {
      //Our dash is always enabled
      return true;
    }

    // Null is the value for the dashboard here; callers must handle a null result.
    public String isEnabledForUser(Id userId)
    {
      //Dashboard not really enabled for user
      return null;
    }

    public boolean isNotificationAvailable(String sourceType, String eventType, Id userId, NotificationMethodSetting.ContextType contextType)
    {
      return true;
    }

    /**
     * Retrieves a map of all of the admin setting and their status(true) for the Dashboard Fake Distributor
     * 
     * @return
     */
    private HashMap<String, Boolean> getAdminSettingAvailablityMap()
    {
      HashMap<String, Boolean> adminSettingMap = new HashMap<String, Boolean>();
      for (DistributorCharacteristics.AdminSetting adminSetting : DistributorCharacteristics.AdminSetting.values())
      {
        // Every admin setting is marked available, so the dashboard is never restricted by admin
        // configuration.
        adminSettingMap.put(adminSetting.sName(), true);
      }
      return adminSettingMap;
    }

    public String getDestination(Id userId)
    {
      return null;
    }
  };
}
