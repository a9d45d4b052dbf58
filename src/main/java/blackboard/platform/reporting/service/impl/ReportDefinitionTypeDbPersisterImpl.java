/*
 * Persists ReportDefinitionType rows through DefaultIdentifiableDbPersister with their mapping. It
 * adds one bulk delete that removes every type row of a single report definition.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.DefaultIdentifiableDbPersister;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.platform.reporting.service.ReportDefinitionTypeDbPersister;

import java.sql.Connection;

/**
 * Saves and deletes ReportDefinitionType objects.
 */
public class ReportDefinitionTypeDbPersisterImpl extends DefaultIdentifiableDbPersister<ReportDefinitionType> implements ReportDefinitionTypeDbPersister
{
  public ReportDefinitionTypeDbPersisterImpl()
  {
    super(ReportDefinitionTypeMappingFactory.getMap(), false);
  }

  @Override
  public void deleteAllTypesByResourceDefinition(Id reportDefId, Connection con) throws PersistenceException
  {
    // Deletes all rows whose reportDefinitionId equals the given id. It runs on the connection the
    // caller passes in rather than on one of its own.
    DeleteQuery query = new DeleteQuery(ReportDefinitionTypeMappingFactory.getMap());
    query.getCriteria().add(query.getCriteria().equal("reportDefinitionId", reportDefId));
    runQuery(query, con);
  }
}
