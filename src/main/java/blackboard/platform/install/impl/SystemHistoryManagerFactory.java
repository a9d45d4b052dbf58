/*
 * Supplies one shared, stateless SystemHistoryManager that queries system_history again on every
 * call.
 */
package blackboard.platform.install.impl;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.install.SystemHistoryEntry;
import blackboard.platform.install.SystemHistoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the system history manager, which reads <code>system_history</code>.
 */
public final class SystemHistoryManagerFactory
{
  private static final SystemHistoryManager INSTANCE = new SystemHistoryManager()
  {
    public List<SystemHistoryEntry> getSystemHistoryNoEntitlementCheck()
    {
      final List<SystemHistoryEntry> entries = new ArrayList<SystemHistoryEntry>();
      // Ordering by pk1 descending gives the newest-first order the interface promises. Each row's
      // install_version becomes one entry, and every call returns a new list.
      new JdbcQueryHelper( "select install_version from system_history order by pk1 desc" )
          .forEach( q -> entries.add( new SystemHistoryEntry( q.getString( 1 ) ) ) );
      return entries;
    }
  };

  private SystemHistoryManagerFactory()
  {
  }

  public static SystemHistoryManager getInstance()
  {
    return INSTANCE;
  }
}
