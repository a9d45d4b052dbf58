/*
 * Data access for peer_service rows through one shared instance. Its inactive and dead timeouts
 * are read once from configuration at construction, with defaults of 8 and 7200. Time-dependent
 * selects, updates and deletes use named external queries under
 * discovery/peer_service_db_specific, with the timeouts passed as variables. Keyed lookups and
 * deletes use the generic DAO support.
 */
package blackboard.platform.discovery.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.List;
import java.util.Set;

public class PeerServiceDAO extends SimpleDAO<PeerService>
{
  /**
   * Created when the class loads, so configuration must be readable then. A non-numeric timeout
   * makes class initialization fail.
   */
  private static final PeerServiceDAO INSTANCE = new PeerServiceDAO();

  private final int _timeoutInactive;
  private final int _timeoutDead;

  public PeerServiceDAO()
  {
    super(PeerService.class);

    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    _timeoutInactive = Integer.parseInt(configService.getBbProperty(
        "bbconfig.peer.discovery.timeout.inactive", "8"));
    _timeoutDead = Integer.parseInt(configService.getBbProperty(
        "bbconfig.peer.discovery.timeout.dead", "7200"));
  }

  public static PeerServiceDAO get()
  {
    return INSTANCE;
  }

  /**
   * Replaces an existing entry for the same node and service, if any.
   */
  public void addOrUpdate(PeerService t)
      throws PersistenceRuntimeException
  {
    // The old row is deleted by id and the new object is persisted, so the record is replaced
    // rather than updated in place.
    PeerService oldService = loadByNodeIdAndService(t.getNodeId(), t.getServiceId());
    if(null != oldService)
    {
      LogServiceFactory.getInstance().logInfo("Overwriting existing " + "service entry: " + oldService);
      deleteById(oldService.getId());
    }
    persist(t);
  }

  public void delete(PeerService t)
      throws PersistenceRuntimeException
  {
    deleteById(t.getId());
  }

  /**
   * Package-private. It returns null instead of throwing when no row matches, and callers test for
   * that null.
   */
  PeerService loadByNodeIdAndService(String nodeId, String serviceId)
  {
    try
    {
      DAOSupport<PeerService> daoSupport = getDAOSupport();
      SimpleSelectQuery query = new SimpleSelectQuery(daoSupport.getMap());
      query.addWhere("nodeId", nodeId);
      query.addWhere("serviceId", serviceId);
      return daoSupport.load(query);
    }
    catch(KeyNotFoundException e)
    {
      return null;
    }
  }

  public List<PeerService> loadByService(String serviceId)
  {
    // Empty or null ids are refused because loadByServiceId would switch to the all-services query
    // for them.
    if(StringUtil.isEmpty(serviceId))
    {
      throw new IllegalArgumentException("Invalid serviceId");
    }
    return loadByServiceId(serviceId, false);
  }

  public List<PeerService> loadActiveByService(String serviceId)
  {
    if(StringUtil.isEmpty(serviceId))
    {
      throw new IllegalArgumentException("Invalid serviceId");
    }
    return loadByServiceId(serviceId, true);
  }

  public void updateLastSeen(String nodeId) {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "discovery/peer_service_db_specific/update.last.seen");
    // The only value passed is the node id, so the update covers every service row of that node at
    // once.
    query.setValue("node_id", new StringWrapper(nodeId, false));
    getDAOSupport().execute(query);
  }

  public List<PeerService> loadActive()
  {
    // A null service id selects the load.active query, which receives only the inactive timeout
    // and not the activeOnly variable.
    return loadByServiceId(null, true);
  }

  private List<PeerService> loadByServiceId(String serviceId, boolean activeOnly)
  {
    DAOSupport<PeerService> daoSupport = getDAOSupport();
    ExternalSelectQuery query;
    if(StringUtil.notEmpty(serviceId))
    {
      query = ExternalQueryFactory.getInstance().loadSelect(
          "discovery/peer_service_db_specific/load.by.service", daoSupport.getMap());
      query.setValue("service_id", new StringWrapper(serviceId, false));
      query.setVariable("activeOnly", activeOnly);
    }
    else
    {
      query = ExternalQueryFactory.getInstance().loadSelect(
          "discovery/peer_service_db_specific/load.active", daoSupport.getMap());
    }
    // Set on both branches, so both queries get the same inactive timeout.
    query.setVariable("timeout_inactive", _timeoutInactive);
    return daoSupport.loadList(query);
  }

  public void deleteStale()
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "discovery/peer_service_db_specific/delete.stale");
    query.setVariable("timeout_dead", _timeoutDead);
    getDAOSupport().execute(query);
  }

  public boolean hasInactive(String nodeId)
  {
    DAOSupport<PeerService> daoSupport = getDAOSupport();
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discovery/peer_service_db_specific/load.inactive.count.by.node", daoSupport.getMap());
    query.setValue("node_id", new StringWrapper(nodeId, false));
    query.setVariable("timeout_inactive", _timeoutInactive);
    // Counts the matches by loading the rows and taking the list size.
    int rows = daoSupport.loadList(query).size();
    return rows > 0;
  }

  public void deleteByServiceAndPayloads(String serviceId, Set<String> payloads)
  {
    // Returns without deleting when the service id or the payload set is empty, so no query is
    // built with an empty IN list.
    if(StringUtil.isEmpty(serviceId) || CollectionUtils.isEmpty(payloads))
    {
      return;
    }
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder builder = crit.createBuilder();
    crit.add(builder.equal(PeerServiceDef.SERVICE_ID, serviceId));
    // Matches every row of the service whose payload is in the set, on any node.
    crit.add(builder.in(PeerServiceDef.PAYLOAD, payloads.toArray()));
    getDAOSupport().delete(query);
  }
}
