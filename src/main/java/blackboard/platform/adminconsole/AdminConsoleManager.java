/*
 * Declares two operations: whether the admin console is available, which may throw
 * PersistenceException, and filtering a list of plugin navigation items against navigation
 * applications.
 */
package blackboard.platform.adminconsole;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Contract of {@link blackboard.platform.adminconsole.impl.AdminConsoleManagerImpl}.
 */
public interface AdminConsoleManager
{
  public boolean isAdminConsoleAvailable() throws PersistenceException;

  public List<NavigationItem> filterAdminConsolePlugins(final List<NavigationItem> plugins, final List<NavigationApplication> applications);
}
