/*
 * Reports whether the admin-console plugin exists and is available, and narrows a list of
 * navigation items to those whose application matches an enabled system application. Neither
 * method keeps state, so they can be called in any order.
 */
package blackboard.platform.adminconsole.impl;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.PersistenceException;
import blackboard.platform.adminconsole.AdminConsoleManager;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An AdminConsoleManager implementation for Blackboard Learn.
 */
public class AdminConsoleManagerImpl implements AdminConsoleManager
{
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAdminConsoleAvailable() throws PersistenceException
  {
    // A null lookup result counts as unavailable, so a missing plugin yields false instead of
    // failing on getStatus.
    final PlugIn adminConsolePlugIn = PlugInManagerFactory.getInstance().getPlugIn("bb", "admin-console", true);
    return adminConsolePlugIn == null ? false : adminConsolePlugIn.getStatus() == PlugIn.Status.AVAILABLE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<NavigationItem> filterAdminConsolePlugins(final List<NavigationItem> plugins, final List<NavigationApplication> applications)
  {
    List<NavigationItem> filteredPlugins = new ArrayList<NavigationItem>();

    for (NavigationItem ni : plugins)
    {
      for (NavigationApplication na : applications)
      {
        // keep the plugin only if its application is enabled for the system
        if (StringUtil.isEqual(ni.getApplication(), na.getApplication()) && na.isSystemEnabled())
        {
          filteredPlugins.add(ni);
          // Stopping at the first match adds each item at most once, even when several
          // applications match, and keeps the input order.
          break;
        }
      }
    }

    return filteredPlugins;
  }
}
