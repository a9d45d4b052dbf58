/*
 * Finds web service definitions by service name or by the file name they were uploaded under, each
 * through its own named query on the WsService mapping. It also offers an existence check by name.
 * None of these methods catch PersistenceException.
 */
package blackboard.platform.ws.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ws.WsService;

public class WsServiceDAO extends SimpleDAO<WsService>
{
  /**
   * Factory method.
   */
  public static WsServiceDAO get()
  {
    return new WsServiceDAO();
  }

  /**
   * Constructor.
   */
  public WsServiceDAO()
  {
    super(WsService.class, "WsService");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(WsService.class);
    return map;
  }

  public WsService loadByName(String serviceName) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.by.webservice.name", getMap());

    query.setValue("name", new StringWrapper(serviceName, true));
    query.run();

    if (null == query.getResult())
    {
      return null;
    }

    return (WsService)query.getResult();
  }

  /**
   * Matches on uploaded_ws_filename rather than name, so a service can be found from the file it
   * was uploaded in even when its name is not known; null means no match.
   */
  public WsService loadByFileName(String serviceFileName) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.by.webservice.filename", getMap());

    query.setValue("uploaded_ws_filename", new StringWrapper(serviceFileName, true));
    query.run();

    if (null == query.getResult())
    {
      return null;
    }

    return (WsService)query.getResult();
  }

  /**
   * Runs the same load.by.webservice.name query as loadByName and reports only whether it produced
   * a result, so it costs as much as loading the service.
   */
  public boolean doesServiceExists(String serviceName)throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.by.webservice.name", getMap());

    query.setValue("name", new StringWrapper(serviceName, true));
    query.run();

    if (null == query.getResult())
    {
      return false;
    }

    return true;
  }
}
