package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.impl.DomainAdminDbMap;
import blackboard.platform.security.impl.DomainDAO;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.util.ExceptionUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * The NodeDAO class extends the {@link SimpleDAO} class to provide data access support for
 * {@link NodeInternal} objects. It also implements additional business logic for node delete,
 * move, associated object lookup and secured node lookup.
 * 
 */
public class NodeDAO extends SimpleDAO<NodeInternal>
{
  /**
   * Name used in parameter map for user id for the entitlement api xml.
   */
  private static final String USER_ID_PARAM = "userId";

  /**
   * Name used in parameter map for entitlements for the entitlement api xml.
   */
  private static final String ENTITLEMENT_LIST_VAR = "entitlementList";

  /**
   * Constructor configures access to NodeInternal
   */
  public NodeDAO()
  {
    super(NodeInternal.class);
  }

  /**
   * Returns the annotation-based db map for NodeInternal.
   */
  public static DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(NodeInternal.class);
  }

  /**
   * Persists the given node. Overrides the default implementation to set the <tt>createdDate</tt>
   * field.
   * 
   * @param node
   *          Node to persist
   * @throws PersistenceRuntimeException
   */
  @Override
  public void persist(NodeInternal node) throws PersistenceRuntimeException
  {
    Calendar now = Calendar.getInstance();
    node.setCreatedDate(now);
    // createdDate is set to the current time on every call, so any value already on the node is
    // replaced.
    getDAOSupport().persist(node);
  }

  /**
   * Loads the node with the given domain id.
   * 
   * @param domainId
   *          Domain id to load the node
   * @return NodeInternal loaded
   * @throws KeyNotFoundException
   */
  public NodeInternal loadByDomainId(Id domainId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("domainId", domainId);
    return getDAOSupport().load(query);
  }

  /**
   * Loads the immediate children for the given node.
   * 
   * @param nodeId
   *          parent node id
   * @return List of children of the node
   */
  public List<NodeInternal> loadImmediateChildren(Id nodeId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("parentId", nodeId);

    return getDAOSupport().loadList(query);
  }

  /**
   * Finds out if the given <tt>nodeId</tt> has any children.
   * 
   * @param nodeId id to verify
   * @return true if has children or false
   * @throws PersistenceException
   */
  public boolean hasChildren(Id nodeId) throws PersistenceException
  {

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy/load.node.children.count");

    query.setValue("parentId", nodeId);
    query.setRowHandler(new RowHandler()
    {

      @Override
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException,
          PersistenceException
      {
        return DbUtil.getInteger(rst, "childrenCount");
      }

    });

    query.run();

    List<Integer> results = new QueryLoader<Integer>().getResults(query);

    // The count query yields a single row, and get(0) relies on that.
    return (results.get(0) > 0);

  }

  /**
   * Loads a node using with a batch_uid value.
   * 
   * @param batchUid
   *          to the value to be loaded by.
   * @throws KeyNotFoundException
   */
  public NodeInternal loadByBatchUid(String batchUid) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("batchUid", batchUid);
    return getDAOSupport().load(query);
  }

  /**
   * Loads the nodes administered by the user.
   * 
   * @param userId
   *          The user's id
   * @return List of nodes administered by the user.
   */
  public List<NodeInternal> loadAdministeredNodes(Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "mi");
    query.addJoin(SimpleJoinQuery.JoinType.Inner, DomainAdminDbMap.MAP, "da", "domainId",
        "domainId", false);
    // Distinct keeps a node from appearing more than once when the user has several admin rows for
    // the same domain.
    query.setSingleObject(true);
    query.setDistinct(true);
    CriterionBuilder cb = query.getCriteria().createBuilder("da");
    query.getCriteria().add(cb.equal("userId", userId));

    return getDAOSupport().loadList(query);
  }

  /**
   * Deletes the node with the given <tt>nodeId</tt>
   * 
   * @param id
   *          node id to delete
   */
  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    // Course and organization ids are read before the delete so they are still available to
    // re-assign primary associations once the node is gone.
    try
    {
      // Retrieve list of course Ids associated with this node
      List<Id> courseIds = loadAssociatedObjectIdsByNodeId(id, Course.class);
      // Retrieve list of organization Ids associated with this node
      List<Id> orgIds = loadAssociatedObjectIdsByNodeId(id, Organization.class);

      DeleteProcedureQuery query = new DeleteProcedureQuery(getDAOSupport().getMap());

      query.addParameter("id", "p1", id);
      getDAOSupport().execute(query);

      // Auto-Assign primary institution assignments for all associated object ids
      autoAssignPrimaryAssociation(courseIds, Course.class);
      // Re-assignment happens before the domain cache is cleared, and only after the delete has
      // run.
      autoAssignPrimaryAssociation(orgIds, Organization.class);

      DomainDAO.get().clearCache();
    }
    catch (PersistenceRuntimeException e)
    {
      // Only the runtime exception from the delete path reaches here. Checked PersistenceException
      // from the lookups and re-assignment is wrapped below instead.
      ExceptionUtil.ignoreSQLException(e, 1403);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Loads the associated object ids for the given <tt>nodeId</tt> and <tt>objectClass</tt>.
   * 
   * @param nodeId
   *          node id
   * @param objectClass
   *          associated object type
   * @return list of associated object ids.
   * @throws PersistenceException
   */
  private List<Id> loadAssociatedObjectIdsByNodeId(Id nodeId, Class<?> objectClass)
      throws PersistenceException
  {
    final AssociatedObjectType oType = AssociatedObjectType.fromObjectClass(objectClass);
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy/load.associated.object.ids");

    // The table and column names go in as variables rather than bound values, because SQL cannot
    // bind identifiers. Both come from the AssociatedObjectType for objectClass.
    query.setVariable("collTable", oType.getAssociationTableName());
    query.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
    query.setValue(NodeDef.NODE_ID, nodeId);
    query.setRowHandler(new RowHandler()
    {
      // RowHandler to unmarshall each row's object id column to an Id
      @Override
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException,
          PersistenceException
      {
        // The id column name and data type come from the same mapping used to build the query, so
        // the column read always matches the column selected.
        return Bb5Util.unmarshallId(rst, oType.getObjectIdMapping().getName(), oType
            .getObjectIdMapping().getDataType(), query.getContainer());
      }
    });
    query.run();
    return new QueryLoader<Id>().getResults(query);
  }

  /**
   * Moves the source node to the destination node under mi_node.
   * 
   * @param sourceNodeId
   *          source node
   * @param destinationNodeId
   *          parent of source node after move
   * @throws PersistenceRuntimeException
   */
  public void moveNode(final Id sourceNodeId, final Id destinationNodeId)
      throws PersistenceRuntimeException
  {
    StoredProcedureQuery query = new StoredProcedureQuery("mi_node_move", new String[] {"sourceNodeId",
        "targetNodeId"})
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, sourceNodeId);
        Bb5Util.setId(stmt, 2, destinationNodeId);
      }
    };

    getDAOSupport().execute(query);
    // The domain cache is cleared after the move so cached domain data reflects the new parent.
    DomainDAO.get().clearCache();
  }

  /**
   * Instructs the database to rebuild its indirect associations.
   */
  public void rebuildIndirectAssociations()
  {
    getDAOSupport().execute(new SimpleProcedureQuery("mi_node_rebuild_associations"));
  }

  /**
   * Loads the ancestors for a given node.
   * 
   * @param nodeId
   *          node id to whose ancestors are to be loaded.
   * @return List of nodes.
   * @throws PersistenceException
   */
  public List<NodeInternal> loadNodeAncestry(Id nodeId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy_db_specific/load.node.ancestors");
    query.addMap(getDAOSupport().getMap());
    query.setValue(NodeDef.NODE_ID, nodeId);
    // allColumns is set so each row carries every column the node unmarshaller expects.
    query.setVariable("allColumns", true);
    query.setVariable("loadAncestorDetailsInOrder", true);

    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException,
          PersistenceException
      {
        // The map's own unmarshaller is used so ancestors come back as full NodeInternal objects.
        DbUnmarshaller um = getDAOSupport().getMap().getUnmarshaller();
        um.init(selectQuery.getContainer(), rst);
        return um.unmarshall();
      }
    });

    query.run();

    return new QueryLoader<NodeInternal>().getResults(query);
  }

  /**
   * Loads and returns the nodes on which the user has <b>any</b> entitlement specified in
   * <tt>entitlements</tt>.
   * 
   * @param userId
   *          id of user
   * @param entitlements
   *          list of entitlements
   * @return List of nodes
   * @throws PersistenceException
   */
  public List<NodeInternal> loadNodesByEntitlements(Id userId, List<Entitlement> entitlements)
      throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory
        .getInstance()
        .loadSelect(
            "institutional_hierarchy/institutional_hierarchy_db_specific/load.nodes.for.user.based.on.entitlement");
    query.addMap(getDAOSupport().getMap());
    query.setValue(USER_ID_PARAM, userId);
    query.setVariable(ENTITLEMENT_LIST_VAR, entitlements);
    query.run();

    return new QueryLoader<NodeInternal>().getResults(query);
  }

  /**
   * Loads and returns the nodes to which the user can move sourceNode based on
   * <tt>entitlements</tt>.
   * 
   * @param sourceNodeId
   *          id of node which is being moved
   * @param userId
   *          id of user
   * @param entitlements
   *          list of entitlements
   * @return List of valid destination nodes
   * @throws PersistenceException
   */
  public List<NodeInternal> loadValidDestNodesForNodeMoveByEntitlements(Id sourceNodeId,
      Id userId, List<Entitlement> entitlements) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory
        .getInstance()
        .loadSelect(
            "institutional_hierarchy/institutional_hierarchy_db_specific/load.valid.dest.nodes.for.move");
    query.addMap(getDAOSupport().getMap());
    query.setValue(NodeDef.NODE_ID, sourceNodeId);
    query.setValue(USER_ID_PARAM, userId);
    query.setVariable(ENTITLEMENT_LIST_VAR, entitlements);
    query.run();

    return new QueryLoader<NodeInternal>().getResults(query);
  }

  /**
   * Performs search for nodes based on the search parameters defined in the <tt>search</tt> object.
   * 
   * @return Search return nodes
   */
  public List<NodeInternal> search(NodeSearch search)
  {
    return getDAOSupport().loadList(search.getQuery());
  }

  /**
   * Loads all the children and sub-children for a given nodeId
   * 
   * @param nodeId
   *          node id
   * @return List of nodes
   * @throws PersistenceException
   */
  public List<NodeInternal> loadAllChildren(Id nodeId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy_db_specific/load.node.all.children");
    query.addMap(getDAOSupport().getMap());
    query.setValue(NodeDef.NODE_ID, nodeId);

    query.run();
    return new QueryLoader<NodeInternal>().getResults(query);
  }
  
  /**
   * Auto-assigns primary affiliations for all associated object ids of a given object type.
   * 
   * @param objectIds
   *          object ids to be assigned a primary affiliation
   * @param objectClass
   *          objectClass is either Course or Organization
   */
  void autoAssignPrimaryAssociation(List<Id> objectIds, Class<?> objectClass) throws PersistenceException
  {
    // CollectionUtils.isEmpty also treats null as empty, so a null list returns here without
    // error.
    if(CollectionUtils.isEmpty(objectIds))
    {
      // Return if object id list is empty, nothing to do here...
      return;
    }
    
    // We want to reduce the number of round trips to the database.
    // If there is only one object id in the list we just pass
    // this object id to the stored procedure, otherwise we call
    // the bulk stored procedure overload
    if(objectIds.size() == 1)
    {
      final Id objectId = objectIds.get(0);
      StoredProcedureQuery query = new StoredProcedureQuery("mi_flag_primary_assoc", new String[] {"objectId",
          "objectType"})
      {
        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException
        {
          Bb5Util.setId(stmt, 1, objectId);
          // Only courses and organizations are supported as primaries; for any other
          // object type the type parameter is left unset
          if (objectClass == Course.class)
          {
            DbUtil.setChar(stmt, 2, 'C');
          }
          else if (objectClass == Organization.class)
          {
            DbUtil.setChar(stmt, 2, 'O');
          }
        }
      };

      query.run();
    }
    else
    {
      // Else handle as many objects as appear in the list...
      boolean addComma = false;
      StringBuilder sb = new StringBuilder();
      // Ids are joined with single commas and no trailing comma. For example, two ids give two
      // values separated by one comma.
      for(Id objectId : objectIds)
      {
        if(addComma) sb.append(",");
        sb.append(IdWrapper.getPk1AsSqlString(objectId));
        addComma = true;
      }

      final String objectIdList = sb.toString();
      // Now that the list is created, create the query string
      // objectIdList is final so it can be used in the abstract method below
      StoredProcedureQuery query = new StoredProcedureQuery("mi_bulk_flag_primary_assoc",
          new String[] {"objectIdList", "objectType"})
      {
        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException
        {
          DbUtil.setString(stmt, 1, objectIdList);
          // Only courses and organizations are supported as primaries; for any other
          // object type the type parameter is left unset
          if (objectClass == Course.class)
          {
            DbUtil.setChar(stmt, 2, 'C');
          }
          else if (objectClass == Organization.class)
          {
            DbUtil.setChar(stmt, 2, 'O');
          }
        }
      };

      query.run();
    }

    // remove the primary institution id from the cache
    ObjectType oType = ObjectType.Course;
    if (objectClass == Organization.class)
    {
      oType = ObjectType.Organization;
    }
    for (Id objectId : objectIds)
    {
      // The cache key is the external id string, a colon, then the ObjectType string. It must
      // match the key format used when the primary node id was cached, or stale entries stay.
      PrimaryNodeIdCache.getInstance().flushIdByKey(objectId.toExternalString() + ":" + oType.toString());
    }
  }  
}
