package blackboard.platform.plugin.impl;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.navigation.NavigationApplicationFilter;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;

/**
 * An implementation of {@link NavigationApplicationFilter} intended to prevent entries in the 
 * NAVIGATION_APPLICATION table from being visible in the browser if the plug-in to 
 * which they are associated is not enabled.
 * 
 * @see blackboard.persist.navigation.NavigationApplicationFilter
 */
public class PlugInNavigationApplicationFilter implements NavigationApplicationFilter
{

  public boolean allowItem(NavigationApplication app)
  {
    Id pluginId = app.getPlugInId();
    // Entries with no valid plug-in id are always allowed.
    if(Id.isValid(pluginId))
    {
      PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(pluginId);
      if(plugin != null)
      {
        // Only AVAILABLE plug-ins show the entry. Every other status hides it.
        return plugin.getStatus() == PlugIn.Status.AVAILABLE;
      }
      else
      {
        LogService log = LogServiceFactory.getInstance();
        log.logError("Failed to load plugin Id " + pluginId.toExternalString() + " for " + app.getApplication());
        // An id that no loaded plug-in matches hides the entry and logs an error naming the
        // application.
        return false;
      }
    }
    return true;
  }
  
  

}
