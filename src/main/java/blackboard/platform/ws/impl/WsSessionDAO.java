/*
 * Loads web-service sessions by their session id string through the load.session.by.sessionid
 * named query and the WsSession annotation mapping; all other persistence is left to SimpleDAO.
 */
package blackboard.platform.ws.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ws.WsSession;

public class WsSessionDAO extends SimpleDAO<WsSession>
{
  public static WsSessionDAO get()
  {
    return new WsSessionDAO();
  }

  public WsSessionDAO()
  {
    super(WsSession.class, "WsSession");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(WsSession.class);
    return map;
  }

  /**
   * Returns null when no session has that id, so an unknown id reaches the caller as null;
   * database errors are thrown as PersistenceException.
   */
  public WsSession loadBySessionId(String sessionId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.session.by.sessionid", getMap());

    query.setValue("session_id", new StringWrapper(sessionId, true));
    query.run();

    if (null == query.getResult())
    {
      return null;
    }

    return (WsSession)query.getResult();
  }
}
