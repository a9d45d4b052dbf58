/*
 * Loads WorkContextInfo rows through the static map from WorkContextInfoDbMapFactory, which the
 * constructor passes to the base loader, so inherited lookups such as loadById read the same view
 * as the queries here. The owner and type-plus-batch-uid lookups build a single-object join query
 * aliased "w" and add equality criteria on mapped property names. The search lookups only run the
 * query that the search object builds. Each overload without a connection passes null, so the
 * inherited loadObject and loadList decide which connection is used.
 */
package blackboard.platform.workctx.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DefaultLoadAllIdentifiableDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;
import blackboard.platform.workctx.service.WorkContextInfoSearch;

import java.sql.Connection;
import java.util.List;

/**
 * DB loader impl for work context information
 */
public class WorkContextInfoDbLoaderImpl extends DefaultLoadAllIdentifiableDbLoader<WorkContextInfo> implements WorkContextInfoDbLoader
{

  /**
   * @see blackboard.platform.workctx.service.WorkContextInfoDbLoader#loadByOwnerId(Id ownerId, Connection con)
   */
  @Override
  public WorkContextInfo loadByOwnerId(Id ownerId, Connection con) throws PersistenceException
  {
    SimpleJoinQuery q = new SimpleJoinQuery(WorkContextInfoDbMapFactory.getMap(), "w");
    // Marks the query as producing one object, which matches the loadObject call below.
    q.setSingleObject(true);
    // Criteria name the mapped property "ownerId" rather than a column; the map binds it to
    // ctx_pk1, with ctx_pk1_type holding the owner's data type.
    q.getCriteria().add(q.getCriteria().equal("ownerId", ownerId));
    return loadObject(q, con);
  }
  
  /**
   * @see blackboard.platform.workctx.service.WorkContextInfoDbLoader#loadByOwnerId(Id ownerId)
   */
  @Override
  public WorkContextInfo loadByOwnerId(Id ownerId) throws PersistenceException
  {
    return loadByOwnerId(ownerId, null);
  }

  /**
   * @see blackboard.platform.workctx.service.WorkContextInfoDbLoader#loadBySearch(blackboard.platform.workctx.service.WorkContextInfoSearch, java.sql.Connection)
   */
  @Override
  public List<WorkContextInfo> loadBySearch(WorkContextInfoSearch search, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The search object owns the query, so its filters and joins are decided there and this method
    // only runs it.
    return loadList(search.getQuery(), con);
  }

  /**
   * @see blackboard.platform.workctx.service.WorkContextInfoDbLoader#loadBySearch(blackboard.platform.workctx.service.WorkContextInfoSearch)
   */
  @Override
  public List<WorkContextInfo> loadBySearch(WorkContextInfoSearch search) throws KeyNotFoundException, PersistenceException
  {
    return loadBySearch(search, null);
  }

  public WorkContextInfoDbLoaderImpl()
  {
    // The map is a single static instance, so every loader shares the same mapping.
    super(WorkContextInfoDbMapFactory.getMap());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WorkContextInfo loadByTypeAndBatchUid(WorkContextInfo.Type type, String batchUid) throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery q = new SimpleJoinQuery(WorkContextInfoDbMapFactory.getMap(), "w");
    q.setSingleObject(true);
    // Matches the type by its id, which the map binds to ctx_type, and then the batch uid. This
    // method has no connection parameter, so it always passes null.
    q.getCriteria().add(q.getCriteria().equal("ownerType", type.getTypeId()));
    q.getCriteria().add(q.getCriteria().equal("batchUid", batchUid));
    return loadObject(q, null);
  }
}
