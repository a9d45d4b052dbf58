package blackboard.platform.ultra;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.ultra.impl.UltraUiManagerImpl;

/**
 * API interface for managing Ultra UI operations that affect the platform.  Generally this will 
 * be used to set/unset Ultra UI as enabled or disabled.
 */
public interface UltraUiManager
{
  /**
   * Callers get the implementation through this factory. Ultra text variants use
   * ULTRAUI_ENABLED_TEXT_SUFFIX appended to the root key: for example, "admin.title" is looked up
   * as "admin.title.ultra.enabled", and the root key is used when that variant is absent from the
   * bundle.
   */
  public static IFactory<? extends UltraUiManager> Factory = SingletonFactory.getFactory(UltraUiManagerImpl.class);

  /**
   * Checks if Ultra UI is enabled.
   * 
   * @return True if Ultra UI is enabled, false otherwise.
   */
  boolean isUltraUiEnabled();

  
  /**
   * Sets whether Ultra UI should be enabled or not.  Additionally handles the role mapping
   * checking for system role to course role / organization role mapping.
   * 
   * @param enabled True to enable Ultra UI, false to disable it.
   */
  void setUltraUiEnabled(boolean enabled);

  /**
   * Get the Ultra version of the property specified by bundleKey.  If the Ultra version
   * exists, it will be returned, otherwise the default version will be returned.
   * 
   * Used for ultra-specific properties that need to be displayed or acted on differently
   * depending on whether Ultra is enabled in the environment.  Ultra variations of properties 
   * will be suffixed with ".ultra.enabled".
   * 
   * @param bundle The resource bundle the property resides in.
   * @param bundleKey The root key of the Ultra property; if the Ultra version exists,
   *                  it will be used, otherwise the default version will be used.
   * 
   * @return The Ultra version of the property if it is specified, the default version otherwise.
   */
  String getUltraTextForBundleKey(BbResourceBundle bundle, String bundleKey);

  /**
   * Checks if we will display an Ultra UI checksum on the decision to enable / disable
   * ultra on a system.
   * 
   * @return True if we will displayed the checksum on the enable / disable UI
   */
  boolean isUltraUiDecisionEnabled();
  
  
  //the permission needed to enable ultra
  public static final String ULTRAUI_ENABLING_PERMISSION = "blackboard.ultra.EnablePermission";
  //check to see if the decision to enable / disable ultra should be rendered
  public static final String ULTRAUI_DECISION_ENABLED    = "ultraui.decision.enabled"; 
  //used to see if ultra is enabled
  public static final String ULTRAUI_ENABLED             = "ultraui.enabled";
  //Used to build a resource key for re-branded ultra terms
  public static final String ULTRAUI_ENABLED_TEXT_SUFFIX = ".ultra.enabled";
}
