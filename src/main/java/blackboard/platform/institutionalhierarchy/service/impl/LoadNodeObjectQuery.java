/*
 * Loads the objects of one associated type that are linked to a hierarchy node, optionally sorted
 * and paged, and pairs each object with the nodes it is associated with. The helper builds a
 * LoadNodeObjectQuery, whose clause overrides select from the object table (alias "o") filtered by
 * an IN subquery on the association table (alias "d") bound to the node's domain id. It then runs
 * a second external query that maps each loaded object id to its list of nodes. Both results are
 * wrapped in a PagedAssociatedNodeObject along with a record count.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchHelper;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.AssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.PagedAssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged select over one object type, restricted to rows whose pk1 appears in the type's
 * association table for a single domain; the overrides below supply the select, from, where and
 * order-by pieces plus the unmarshaller.
 */
class LoadNodeObjectQuery<T extends Identifiable> extends PagedUnmarshallSelectQuery
{
  private static final String OBJECT_TABLE_ALIAS = "o"; //$NON-NLS-1$
  private static final String COLL_TABLE_ALIAS = "d"; //$NON-NLS-1$

  
  /**
   * Object map already reduced to the requested properties; it supplies the table name, select
   * columns, sort column mappings and unmarshaller, so all of them stay consistent with each
   * other.
   */
  private DbObjectMap _objectMap;
  private Id _domainId;
  private AssociatedObjectType _oType;
  private NodeAssociationManager.AssociationType _association;  
  
  public LoadNodeObjectQuery(NodeInternal node, String[] propertyFilter,
      AssociatedObjectType oType, NodeAssociationManager.AssociationType association)
  {
    super();
    _domainId = node.getDomainId();
    _oType = oType;
    _association = association;
    _objectMap = oType.getDbObjectMap(propertyFilter);
  }

  @Override
  protected String generateSelectColumns()
  {
    return String.format("SELECT %s ", _objectMap.getSelectColumnListSql(OBJECT_TABLE_ALIAS)); //$NON-NLS-1$
  }

  @Override
  protected String generateFromClause()
  {
    return " FROM " + _objectMap.getTableName() + " " + OBJECT_TABLE_ALIAS; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  protected String generateWhereClause()
  {
    StringBuilder sql = new StringBuilder();
    // The outer filter keeps object rows whose primary key is among the ids the subquery returns
    // from the association table.
    sql.append(" WHERE ").append(OBJECT_TABLE_ALIAS).append(".pk1");
    sql.append(" IN ( ");
    
    //object ids associated with node
    sql.append(" SELECT ").append(COLL_TABLE_ALIAS).append(".").append(
        _oType.getObjectIdMapping().getName());
    sql.append(" FROM ").append(_oType.getAssociationTableName()).append(" ")
        .append(COLL_TABLE_ALIAS);
    sql.append(" WHERE ");
    sql.append(COLL_TABLE_ALIAS).append(".domain_pk1 = ").append(" ? ");
    
    // A null association adds no extra condition, so every row for the domain matches; DIRECT
    // keeps rows where domain_pk1 equals parent_domain_pk1, INHERITED keeps rows where they
    // differ, and any other value adds nothing.
    if (_association != null)
    {
      switch(_association)
      {
        case DIRECT:
          sql.append(" AND ").append(COLL_TABLE_ALIAS).append(".domain_pk1 = ")
              .append(COLL_TABLE_ALIAS).append(".parent_domain_pk1 ");
          break;
          
        case INHERITED:
          sql.append(" AND ").append(COLL_TABLE_ALIAS).append(".domain_pk1 != ")
          .append(COLL_TABLE_ALIAS).append(".parent_domain_pk1 ");
          break;
          
        default:
          break;
      }
    }
    
    sql.append(" ) ");
    
    // Binds the node's domain id to the single "?" placed in the subquery above.
    addParameter(_domainId);
    return sql.toString();
  }

  @Override
  protected String generateOrderByClause()
  {
    // Builds " order by <column> [desc] ", using the object type's default column when no sort is
    // set; for example, a null sort with descending order gives " order by o.<default column> desc
    // ".
    String sc = "";
    
    if (getSort() != null)
    {
      String sc1 = _oType.getSortByColumn(getSort());
      
      // For User, Course and Organization, sorting on "IsAvailable" is delegated to SearchHelper
      // using the mapped RowStatus and IsAvailable columns; other types fall through to an
      // ordinary single-column sort.
      if( getSort().equals( "IsAvailable" ))
      {
        // Sorting by IsAvailable for users, courses and organizations orders
        // by the combined row status and availability columns.
        if( _oType.equals( AssociatedObjectType.User ))
        {
          return SearchHelper.generateOrderByStatusClause( OBJECT_TABLE_ALIAS,
              _objectMap.getMapping("RowStatus").getColumns()[0],
              _objectMap.getMapping("IsAvailable").getColumns()[0],
              isAscending());
        }
        else if( _oType.equals( AssociatedObjectType.Course ) ||
          _oType.equals( AssociatedObjectType.Organization ))
        {
          return SearchHelper.generateOrderByStatusClause( OBJECT_TABLE_ALIAS,
              _objectMap.getMapping("RowStatus").getColumns()[0],
              _objectMap.getMapping("IsAvailable").getColumns()[0],
              isAscending());
        }
      }
      
      sc = OBJECT_TABLE_ALIAS + "." + sc1;
    }
    else
    {
      StringBuilder sql = new StringBuilder();
      sql.append(OBJECT_TABLE_ALIAS).append(".").append(
          _oType.getDefaultSortByColumn());
      sc = sql.toString();
    }

    return String.format(" order by %s %s ", sc,
        (isAscending() ? "" : "desc"));
  }
  
  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    // The unmarshaller reads columns under alias "o", matching generateSelectColumns.
    return _objectMap
        .getUnmarshaller(OBJECT_TABLE_ALIAS);
  }

  static class LoadNodeObjectQueryHelper<T extends Identifiable> extends
      BaseSearch
  {
    /**
     * Passing resultsPerPage -1 turns paging off, and currentPage <= 0 leaves the query's page
     * settings untouched; in that case the record count is simply the number of rows loaded.
     */
    protected PagedAssociatedNodeObject<T> getAssociatedObjects(Id nodeId,
        String[] propertyFilter, AssociatedObjectType oType,
        NodeAssociationManager.AssociationType association, boolean ascending, int currentPage,
        int resultsPerPage,
        String sortColumn) throws PersistenceException,
        InstitutionalHierarchyException
    {
      NodeInternal node = NodeManagerUtil.getNode(nodeId, false);
      // Rejects an unknown property filter or sort column before any SQL is built.
      oType.validateProperties(propertyFilter, sortColumn);

      boolean usePaging = (resultsPerPage != -1 ? true : false);

      //load associated objects
      _query = new LoadNodeObjectQuery<T>(node, propertyFilter, oType,
          association);
      
      _query.setAscending(ascending);
      _query.setSort(sortColumn);
      // Paging is applied only for a positive page; for example, currentPage 2 with resultsPerPage
      // 25 asks for the second block of 25 rows.
      if (currentPage > 0)
      {
        _query.setCurrentPage(currentPage);
        _query.setPageSize(resultsPerPage);
        _query.setUsePaging(usePaging);
      }
      _query.run();
      List<T> results = new QueryLoader<T>().getResults(_query);

      //build associated object list
      final List<AssociatedNodeObject<T>> associatedNodeObjects = new ArrayList<AssociatedNodeObject<T>>();
      List<Id> objectIds = new ArrayList<Id>();
      
      // When paging is on, the node lookup is limited to the ids on this page; otherwise null is
      // passed in place of an id list.
      if (usePaging)
      {
        for (T object : results)
        {
          objectIds.add(object.getId());
        }
      }
      
      int recordCount = results.size();
      
      // Skips the node lookup when nothing was loaded, so an empty result yields an empty list.
      if (!results.isEmpty())
      {
        // A null association is passed on to the node lookup as a null variable.
        Map<Id, List<Node>> objectNodePairs = getObjectAssociatedNodes(
            node.getDomainId(), (usePaging ? objectIds : null), oType,
            association, propertyFilter);
  
        //create assoc objects
        for (T object : results)
        {
          // An object for which the lookup returned no node rows is paired with a null node list.
          associatedNodeObjects.add(new AssociatedNodeObject<T>(object,
              objectNodePairs.get(object.getId())));
        }
      }

      if (currentPage > 0)
      {
        // With a page requested, the count becomes the total across all pages; for example, 25
        // rows on this page out of 120 matches gives 120.
        recordCount = getTotalCount();
      }

      return new PagedAssociatedNodeObject<T>(associatedNodeObjects,
          recordCount);
    }

    /**
     * The caller passes the node's domain id here, and it is bound under the name "nodeId".
     */
    private Map<Id, List<Node>> getObjectAssociatedNodes(Id nodeId,
        final List<Id> objectIds, AssociatedObjectType oType,
        NodeAssociationManager.AssociationType association, String[] propertyFilter)
        throws PersistenceException
    {
      final Map<Id, List<Node>> objectNodeMap = new HashMap<Id, List<Node>>();

      final ExternalSelectQuery query = ExternalQueryFactory.getInstance()
          .loadSelect(
              "institutional_hierarchy/institutional_hierarchy/load.associated.objects");
      query.addMap(oType.getDbObjectMap(propertyFilter));
      // The node side of each row is limited to the id and name mappings.
      query.addMap(new FilteredDbObjectMap(AnnotationMappingFactory
          .getMap(NodeInternal.class), new String[] { "id", "name"}));
      query.setVariable("objectIdList", objectIds);
      query.setVariable("collTable", oType.getAssociationTableName());
      query.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
      // The association is handed to the external SQL as its enum name, or as null to match every
      // association.
      query.setVariable("association", (association == null ? null : association.name()));
      query.setValue("nodeId", nodeId);

      // Each row holds an object at index 0 and one of its nodes at index 1; rows (A,N1), (A,N2),
      // (B,N1) produce A→[N1,N2] and B→[N1]. The transformer returns null because the results are
      // collected in the map.
      query.setRowTransformer(new RowTransformer()
      {

        public Object transformRow(List<Object> objects)
        {
          T nodeObj = (T) objects.get(0);
          Id objectId = nodeObj.getId();

          if (objectNodeMap.containsKey(objectId))
          {
            objectNodeMap.get(objectId).add(
                NodeInternal.parseNodeBean((NodeInternal) objects.get(1)));
          }
          else
          {
            List<Node> assocNodes = new ArrayList<Node>();
            assocNodes.add(NodeInternal.parseNodeBean((NodeInternal) objects
                .get(1)));
            objectNodeMap.put(objectId, assocNodes);
          }
          return null;
        }
      });

      query.run();
      return objectNodeMap;
    }
  }

}
