/*
 * Declares reads of tab institution-role records, either one by its own id or a BbList by the id
 * of their tab. Each read has an overload that takes the caller's java.sql.Connection, and there
 * are also calls to refresh a cache and name its file.
 */
package blackboard.persist.navigation;

import blackboard.base.BbList;
import blackboard.data.navigation.TabInstitutionRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.navigation.impl.TabInstitutionRoleDbLoaderImpl}.
 */
public interface TabInstitutionRoleDbLoader extends Loader
{
  public static final String TYPE = "TabInstitutionRoleDbLoader";

  public TabInstitutionRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public TabInstitutionRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the tab's id, not a role id, and may return several entries.
   */
  public BbList<TabInstitutionRole> loadByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;

  public BbList<TabInstitutionRole> loadByTabId(Id tabId, Connection con) throws KeyNotFoundException, PersistenceException;

  public void refreshCache();

  public String getCacheFileName();
}
