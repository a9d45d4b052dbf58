/*
 * Loads report publications through the default loader for the ReportPublication mapping. It adds
 * loadByReportId, which selects every publication whose reportId matches.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DefaultLoadAllIdentifiableDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.reporting.ReportPublication;
import blackboard.platform.reporting.service.ReportPublicationDbLoader;

import java.util.List;

/**
 * Loads ReportPublication objects.
 */
public class ReportPublicationDbLoaderImpl extends DefaultLoadAllIdentifiableDbLoader<ReportPublication> implements ReportPublicationDbLoader
{
  public ReportPublicationDbLoaderImpl()
  {
    super(ReportPublicationMappingFactory.getMap());
  }

  @Override
  public List<ReportPublication> loadByReportId(Id reportId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ReportPublicationMappingFactory.getMap());
    query.addWhere("reportId", reportId);
    // No ordering is added, so the publications come back in whatever order the database returns
    // them.
    return loadList(query, null);
  }
}
