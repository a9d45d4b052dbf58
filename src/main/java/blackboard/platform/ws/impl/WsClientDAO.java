/*
 * Loads web-service client records by vendor and program id. It uses a named query from the
 * webservice/webservice group together with the WsClient mapping built from annotations, and
 * leaves all other persistence to SimpleDAO.
 */
package blackboard.platform.ws.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ws.WsClient;

public class WsClientDAO extends SimpleDAO<WsClient>
{
  /**
   * Factory method.
   */
  public static WsClientDAO get()
  {
    return new WsClientDAO();
  }

  /**
   * Constructor.
   */
  public WsClientDAO()
  {
    super(WsClient.class, "WsClient");
  }

  /**
   * Returns the single client matching both ids, or null when the query yields no result; query
   * failures propagate as PersistenceException.
   */
  public WsClient loadByProgram(String vendorId, String programId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.by.vendor.program", getMap());

    query.setValue("vendor_id", new StringWrapper(vendorId, true));
    query.setValue("program_id", new StringWrapper(programId, true));
    query.run();

    if (null == query.getResult())
    {
      return null;
    }

    return (WsClient)query.getResult();
  }

  public DbObjectMap getMap()
  {
    // The map is requested from the factory on every call; this class keeps no copy of it.
    DbObjectMap map = AnnotationMappingFactory.getMap(WsClient.class);
    return map;
  }
}
