/*
 * Loads and deletes WsToolEntitlements rows owned by a web-service client through ws_client_pk1 or
 * by a plugin through plugins_pk1. Deletes build their criteria in code and always filter on usage
 * as well, while loads return every usage type for the owner. Client loads use a named query;
 * plugin loads use a criteria query run through the DAO support.
 */
package blackboard.platform.ws.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.ws.WsToolEntitlements;

import java.util.List;

public class WsToolEntitlementsDAO extends SimpleDAO<WsToolEntitlements>
{
  /**
   * Factory method.
   */
  public static WsToolEntitlementsDAO get()
  {
    return new WsToolEntitlementsDAO();
  }

  /**
   * Constructor.
   */
  public WsToolEntitlementsDAO()
  {
    super(WsToolEntitlements.class, "WsToolEntitlements");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(WsToolEntitlements.class);
    return map;
  }

  /**
   * Both conditions are added, so rows for the same client under another usage type stay in place.
   */
  public void deleteAllForClient(Id clid, WsToolEntitlements.UsageType usage) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(getMap());
    query.getCriteria().add(query.getCriteria().equal("ws_client_pk1", clid));
    query.getCriteria().add(query.getCriteria().equal("usage", usage));
    query.run();
  }

  public List<WsToolEntitlements> loadByClientId(Id clid) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.entitlements.by.client.id", getMap());

    query.setValue("ws_client_pk1", clid);
    query.run();

    // The unchecked cast relies on the query having been built with the WsToolEntitlements map.
    List<WsToolEntitlements> entitlements = (List<WsToolEntitlements>)query.getResults();
    return entitlements;
  }

  public void deleteAllForPlugin(Id pluginId, WsToolEntitlements.UsageType usage) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(getMap());
    query.getCriteria().add(query.getCriteria().equal("plugins_pk1", pluginId));
    query.getCriteria().add(query.getCriteria().equal("usage", usage));
    query.run();
  }

  /**
   * Unlike the other methods, this one declares no checked exception; 'wste' is the table alias
   * used by the query.
   */
  public List<WsToolEntitlements> loadByPluginId(Id pluginId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), "wste");
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("plugins_pk1", pluginId));
    return getDAOSupport().loadList(query);
  }
}
