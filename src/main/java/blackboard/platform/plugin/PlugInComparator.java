/*
 * Orders plug-ins by one key that is fixed when the comparator is built: name, availability
 * status, version, vendor name or deploy type. Names and vendor names go through a
 * locale-sensitive Collator. Status and deploy type are first mapped to small integer ranks and
 * then compared. Versions defer to Version.compare. Any unrecognized mode value falls back to name
 * ordering.
 */
package blackboard.platform.plugin;

import java.text.Collator;
import java.util.Comparator;

/**
 * 
 * Comparator for sorting Plug-ins.
 * 
 */
public class PlugInComparator 
  implements Comparator<PlugIn>
{
  /**
   * Values accepted by the constructor. The switch handles only the last four explicitly, so
   * MODE_NAME and any unknown int both reach the name comparison.
   */
  public static final int MODE_NAME = 0;
  public static final int MODE_AVAILABILITY = 1;
  public static final int MODE_VERSION = 2;
  public static final int MODE_VENDOR = 3;
  public static final int MODE_WEBAPP_TYPE = 4;

  /**
   * Results of the rank comparisons. The Collator path may return any negative or positive int, so
   * callers should test only the sign.
   */
  static final int LESS_THAN = -1;
  static final int EQUALS = 0;
  static final int GREATER_THAN = 1;
  
  int _mode;
  /**
   * Collator.getInstance() takes the default locale when the comparator is created, so names sort
   * by that locale's rules rather than by raw character codes.
   */
  Collator _collator = Collator.getInstance();
  
  public PlugInComparator(int mode)
  {
    _mode = mode;
  }
  
  @Override
  public int compare(PlugIn pinOne, PlugIn pinTwo)
  {
    // Every branch, including default, assigns result, so this initial value is never returned.
    int result = LESS_THAN;

    switch (_mode)
    {
      case MODE_AVAILABILITY :
      {
        result = compareStatus(pinOne, pinTwo);
        break;
      }
      case MODE_VERSION :
      {
        result = compareVersion(pinOne.getVersion(), pinTwo.getVersion());
        break;
      }
      case MODE_VENDOR : 
      {
        result = _collator.compare(pinOne.getVendorName(), pinTwo.getVendorName());
        break;
      }
      case MODE_WEBAPP_TYPE :
      {
        result = compareWebAppType(pinOne.getDeployType(), pinTwo.getDeployType());
        break;
      }
      default : 
      {
        result = _collator.compare(pinOne.getName(), pinTwo.getName());
        break;
      }
    } 
    
    return result;
  }

  int compareVersion(Version v1, Version v2)
  {
    return v1.compare(v2);
  }

  int compareStatus(PlugIn pOne, PlugIn pTwo)
  {
    // Example: AVAILABLE ranks 1 and UNAVAILABLE ranks 2, which gives LESS_THAN, so an ascending
    // sort lists available plug-ins first.
    int one = statusToOrdinal(pOne);
    int two = statusToOrdinal(pTwo);
    
    if (one < two)
    { return LESS_THAN; }
    else if (one == two)
    { return EQUALS; }
    
    return GREATER_THAN;
  }

  int compareWebAppType(PlugIn.DeployType tOne, PlugIn.DeployType tTwo)
  {
    // Example: NET_WEBAPP ranks 1 and JAVA_EXT_WEBAPP ranks 2, which gives LESS_THAN.
    int one = webAppTypeToOrdinal(tOne);
    int two = webAppTypeToOrdinal(tTwo);
    
    if (one < two)
    { return LESS_THAN; }
    else if (one == two)
    { return EQUALS; }
    
    return GREATER_THAN;
  }

  /**
   * Sort rank of the plugin's status: available first, then unavailable, then any other status.
   */
  int statusToOrdinal(PlugIn plugin)
  {
    // A null status fails both identity tests and ranks 3.
    PlugIn.Status stat = plugin.getStatus();
    
    if (PlugIn.Status.AVAILABLE == stat)
    { return 1; }
    else if (PlugIn.Status.UNAVAILABLE == stat)
    { return 2; }
    
    return 3;
  }
  
  /**
   * Sort rank of the deploy type; unknown types rank with Java webapps.
   */
  int webAppTypeToOrdinal(PlugIn.DeployType type)
  {
    // A null type fails every identity test and ranks 0, the same as JAVA_WEBAPP.
    if (PlugIn.DeployType.JAVA_WEBAPP == type)
    { return 0; }
    else if (PlugIn.DeployType.NET_WEBAPP == type)
    { return 1; }
    else if (PlugIn.DeployType.JAVA_EXT_WEBAPP == type)
    { return 2; }
    
    return 0;
  }
}
