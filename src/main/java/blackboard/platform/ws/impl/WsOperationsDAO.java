/*
 * Reads the operations registered for a web service, keyed by the service's primary key in
 * ws_service_pk1. Both lookups are package-private and differ in error handling: the list load
 * throws PersistenceException, while the single-operation load logs the failure and returns null.
 */
package blackboard.platform.ws.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ws.WebserviceLogger;
import blackboard.platform.ws.WsOperations;

import java.util.List;

public class WsOperationsDAO extends SimpleDAO<WsOperations>
{
  private static final WebserviceLogger LOG = WebserviceLogger.getInstance();
  /**
   * Factory method.
   */
  public static WsOperationsDAO get()
  {
    return new WsOperationsDAO();
  }

  /**
   * Constructor.
   */
  public WsOperationsDAO()
  {
    super(WsOperations.class, "WsOperations");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(WsOperations.class);
    return map;
  }

  /**
   * Returns every operation row for the service. The Id is bound directly, unlike string
   * parameters, which these DAOs wrap in StringWrapper.
   */
  List<WsOperations> loadAllByWebserviceId(Id wsId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.operations.by.webservice.pk", getMap());

    query.setValue("ws_service_pk1", wsId);
    query.run();

    List<WsOperations> operations = query.getResults();
    return operations;
  }

  /**
   * Null is returned both when no operation with that name exists and when the query fails, so
   * callers cannot tell the two apart; failures show only in the log.
   */
  WsOperations loadByName(Id wsId, String operation)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.operation.by.name", getMap());
    query.setValue("ws_service_pk1", wsId);
    query.setValue("operation_name", new StringWrapper(operation, true));

    try {
      query.run();
    } catch(PersistenceException pe)
    {
      LOG.logError("Failed to load operation '" + operation + "' for " + wsId, pe);
      return null;
    }

    WsOperations operations = (WsOperations)query.getResult();
    return operations;
  }

}
