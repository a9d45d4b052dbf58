package blackboard.platform.plugin;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.io.File;

/**
 * Static entry points that forward to the singleton instance, so tests can swap that instance and
 * stub the instance methods.
 */
public class PlugInManagerEx
{
  /**
   * Factory to retrieve an instance of PlugInManagerEx.
   */
  public static final IFactory<PlugInManagerEx> Factory = SingletonFactory.getFactory(new PlugInManagerEx());

  /**
   * Tools start switched off unless something enables them explicitly.
   */
  public static final NavigationApplication.EnabledState DEFAULT_TOOL_ENABLED_STATE = NavigationApplication.EnabledState.DefaultOff;

  /**
   * Makes the specified plug-in available and fires the lifecycle event.
   * 
   * @param id
   *          The plug-in id.
   * @throws PersistenceException 
   */
  public static void enablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable) throws PersistenceException
  {
    // The two-argument form always fires the lifecycle event.
    enablePlugIn(id, isCourseOrgToolInitiallyAvailable, true);
  }

  /**
   * Makes the specified plug-in available.
   * 
   * @param id
   *          The plug-in id.
   * @param fireLifecycleEvent Whether the lifecycle event should be fired.
   * @throws PersistenceException 
   */
  public static void enablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable, boolean fireLifecycleEvent)  throws PersistenceException
  {
    // Goes through the factory's instance rather than calling the manager directly, so a replaced
    // instance takes effect in tests.
    Factory.getInstance().mockableEnablePlugIn(id, isCourseOrgToolInitiallyAvailable, fireLifecycleEvent);
  }

  public void mockableEnablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable, boolean fireLifecycleEvent)  throws PersistenceException
  {
    PlugInManagerFactory.getInstance().enablePlugIn(id, isCourseOrgToolInitiallyAvailable, fireLifecycleEvent);
  }

  /**
   * Returns the bundle file associated with this plug-in for the current locale.
   *
   *
   * @param plugin
   *          The plug-in.
   * @return The bundle file.
   */
  public File getBundleFile(PlugIn plugin)
  {
    // Uses the locale of the current request context. Callers outside a request should pass a
    // locale explicitly.
    return getBundleFile(plugin, LocaleManagerFactory.getInstance().getLocale());
  }

  /**
   * Returns the bundle file associated with this plug-in for the locale specified.
   *
   *
   * @param plugin The plug-in.
   * @param desiredLocale The locale desired for the bundle file.
   * @return The bundle file.
   */
  public File getBundleFile(PlugIn plugin, BbLocale desiredLocale)
  {
    return PlugInManagerFactory.getInstance().getBundleFile(plugin, desiredLocale,
                                                            ConfigurationServiceFactory.getInstance(),
                                                            LocaleManagerFactory.getInstance());
  }

}
