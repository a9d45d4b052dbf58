/*
 * Saves and deletes module placements through ModuleLayoutDbMap.MAP. persist uses the base
 * doPersist and deleteById runs a single DeleteQuery. The family-wide delete loads the family's
 * layouts through LayoutDbLoader and runs one DeleteQuery per layout. Methods without a Connection
 * forward null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.Layout;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.ModuleLayoutDbPersister;

import java.sql.Connection;

/**
 * Implementation of ModuleLayoutDbPersister over ModuleLayoutDbMap.
 */
public class ModuleLayoutDbPersisterImpl extends NewBaseDbPersister<ModuleLayout> implements ModuleLayoutDbPersister
{
  public void persist(ModuleLayout target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleLayout target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleLayoutDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ModuleLayoutDbMap.MAP);
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }

  public void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId) throws PersistenceException
  {
    // Deletes layout by layout: a family with four layouts runs four delete queries, each narrowed
    // by this module and one layout id, and a family with no layouts deletes nothing. Each query
    // runs with a null connection, and an exception from any one ends the loop, leaving later
    // layouts unprocessed.
    for (Layout layout : LayoutDbLoader.Default.getInstance().loadByFamilyLayoutId(layoutFamilyId))
    {
      DeleteQuery byLayout = new DeleteQuery(ModuleLayoutDbMap.MAP);
      byLayout.getCriteria().add(byLayout.getCriteria().equal("ModuleId", moduleId));
      byLayout.getCriteria().add(byLayout.getCriteria().equal("LayoutId", layout.getId()));
      super.runQuery(byLayout, null);
    }
  }
}
