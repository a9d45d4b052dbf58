/*
 * Writes and deletes the links between tabs and institution roles, then refreshes the
 * TabInstitutionRoleDbLoader so that later loads do not return cached rows from before the change.
 * Each overload without a connection passes null to its twin that takes a connection. Deletes work
 * either by record id through a delete procedure, or by tab id and portal role id through a simple
 * delete query.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.TabInstitutionRole;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.navigation.TabInstitutionRoleDbPersister;

import java.sql.Connection;

@Deprecated
public class TabInstitutionRoleDbPersisterImpl extends NewBaseDbPersister<TabInstitutionRole>
    implements TabInstitutionRoleDbPersister
{

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.TabInstitutionRoleDbPersister#persist(blackboard.data.navigation.TabInstitutionRole)
   */
  public void persist(TabInstitutionRole tir) throws ValidationException, PersistenceException
  {
    // Passes a null connection; the overload below does the work.
    persist(tir, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.TabInstitutionRoleDbPersister#persist(blackboard.data.navigation.TabInstitutionRole, java.sql.Connection)
   */
  public void persist(TabInstitutionRole tir, Connection sConnection) throws ValidationException, PersistenceException
  {
 
    doPersist(TabInstitutionRoleDbMap.MAP, tir, sConnection);

    // Runs only after doPersist returns normally, so a failed save leaves the cache untouched.
    notifyCache();
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.TabInstitutionRoleDbPersister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.TabInstitutionRoleDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteById(Id id, Connection sConnection) throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(TabInstitutionRoleDbMap.MAP); 
    // The "id" parameter name must match what the delete procedure built from
    // TabInstitutionRoleDbMap.MAP expects.
    query.addParameter("id", id);
    super.runQuery(query, sConnection);

    notifyCache();
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.TabInstitutionRoleDbPersister#deleteByTabIdAndPortalRoleId(blackboard.persist.Id, blackboard.persist.Id)
   */
  public void deleteByTabIdAndPortalRoleId(Id tabId, Id portalRoleId) throws PersistenceException
  {
    deleteByTabIdAndPortalRoleId(tabId, portalRoleId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.TabInstitutionRoleDbPersister#deleteByTabIdAndPortalRoleId(blackboard.persist.Id, blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteByTabIdAndPortalRoleId(Id tabId, Id portalRoleId, Connection sConnection) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(TabInstitutionRoleDbMap.MAP);
    // Both the tab id and the portal role id restrict which rows are deleted.
    query.addWhere("TabId", tabId);
    query.addWhere("PortalRoleId", portalRoleId);
    super.runQuery(query, sConnection);

    notifyCache();
  }

  /**
   * Shared by every method that changes data, and always called after its query has run, so an
   * exception from the query skips the refresh.
   */
  private void notifyCache() throws PersistenceException
  {
    // Refresh the loader so its cached results are dropped.
    _pm.refreshLoader("TabInstitutionRoleDbLoader");
  }

}
