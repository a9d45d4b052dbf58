/*
 * A SimpleDAO over DataIntegration that adds lookups by type handle and by guid, each built as a
 * single-attribute select query. It also has a step that clears the data source batch uid from
 * integrations tied to a given data source. That step reads the data source through a SimpleDAO on
 * DataSourceDbMap, then scans all integrations and rewrites the matching ones one by one.
 */
package blackboard.platform.dataintegration.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.dataintegration.DataIntegration;

import java.util.List;

/**
 * Loads and saves data integrations (table data_intgr).
 */
public class DataIntegrationDAO extends SimpleDAO<DataIntegration>
{
  public DataIntegrationDAO()
  {
    super(DataIntegration.class, "DataIntegration");
  }

  public List<DataIntegration> loadByTypeHandle(String typeHandle)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(DataIntegration.class));
    query.addWhere("typeHandle", typeHandle);
    // loadList returns every match, possibly none. loadByGuid uses load instead and declares
    // KeyNotFoundException.
    return getDAOSupport().loadList(query);
  }

  public DataIntegration loadByGuid(String guid) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(DataIntegration.class));
    query.addWhere("guid", guid);
    return getDAOSupport().load(query);
  }

  /**
   * Detaches the integrations fed by the data source (before it is removed): they no longer name
   * its batch uid.
   */
  public void unslaveIntegrationsById(Id dataSourceId)
  {
    String batchUid;
    try
    {
      batchUid = new SimpleDAO<BbDataSource>(blackboard.platform.integration.service.impl.DataSourceDbMap.MAP).loadById(dataSourceId).getBatchUid();
    }
    catch (KeyNotFoundException e)
    {
      return; // no such data source: no integration names it
    }
    // Matching happens in memory over all integrations, and each match is persisted on its own. A
    // failure part way through leaves the earlier matches already detached.
    for (DataIntegration di : loadAll())
    {
      // A data source with a null batch uid matches nothing, so no integration is changed.
      if (batchUid != null && batchUid.equals(di.getDataSourceBatchUid()))
      {
        di.setDataSourceBatchUid(null);
        persist(di);
      }
    }
  }
}
