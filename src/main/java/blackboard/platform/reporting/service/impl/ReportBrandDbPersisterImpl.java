/*
 * Saves and deletes ReportBrand rows through the base persister, using the shared column map from
 * ReportBrandMappingFactory for both operations. Each one-argument method forwards to its
 * Connection overload with null, so the logic lives only in the overloads.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.service.ReportBrandDbPersister;

import java.sql.Connection;

/**
 * ReportBrand persister implementation.
 * 
 */
public class ReportBrandDbPersisterImpl extends NewBaseDbPersister<ReportBrand> implements ReportBrandDbPersister
{

  /**
   * Create a new instance of <code>ReportBrandDbPersisterImpl</code>.
   */
  public ReportBrandDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Registers permissions under the "ReportBrand" name, after the base init has received the
    // persistence manager and version.
    initPermissions("ReportBrand");
  }

  @Override
  public void persist(ReportBrand oReportBrand) throws ValidationException, PersistenceException
  {
    // Delegates with a null connection so that the save logic is kept only in the overload below.
    persist(oReportBrand, null);
  }

  @Override
  public void persist(ReportBrand oReportBrand, Connection oCon) throws ValidationException, PersistenceException
  {
    DbObjectMap aDbObjectMap = ReportBrandMappingFactory.getMap();
    super.doPersist(aDbObjectMap, oReportBrand, oCon);
  }

  @Override
  public void deleteById(Id oId) throws KeyNotFoundException, PersistenceException
  {
    deleteById(oId, null);
  }

  @Override
  public void deleteById(Id oId, Connection oCon) throws KeyNotFoundException, PersistenceException
  {
    DbObjectMap aDbObjectMap = ReportBrandMappingFactory.getMap();
    // "id" is the property that ReportBrandMappingFactory registers against the pk1 column, so the
    // delete matches on the primary key; renaming that mapping would break this query.
    DeleteByIdQuery query = new DeleteByIdQuery(aDbObjectMap, "id", oId);
    super.runQuery(query, oCon);
  }

}
