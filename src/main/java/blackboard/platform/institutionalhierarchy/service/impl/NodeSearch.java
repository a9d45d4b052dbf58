/*
 * Builds paged SQL searches over institutional hierarchy nodes, each row self-joined to its parent
 * node so results carry the parent's name. The constructor picks a query class from QueryType,
 * then sets sort, direction, page and page size on it; a page size of -1 turns paging off.
 * NodeSearchQuery matches one search key with a LIKE or not-blank test and limits rows to a
 * supplied node list through batched IN lists. HierarchicalNodeSearchQuery instead ORs a contains
 * test over every search key and uses no node list. Both share the select columns, join, order by
 * and row handling, which fills each node's parent name from the joined row.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class NodeSearch extends BaseSearch 
{
	// Default column to sort on
	public static final SortColumn DEFAULT_SORT_COL = SortColumn.NodeName;
	
	/****************************************************************************************
    * Enumeration of query types.
    */
	static public enum QueryType
	{
		/**
		 * EntitlementSearch and MoveSearch both restrict results to a node list, and MoveSearch
		 * also keeps parentless nodes through an outer join. SearchAll searches the given keys
		 * without a node list.
		 */
		EntitlementSearch,
		MoveSearch,
		SearchAll
	}
	
	/****************************************************************************************
    * Enumeration of searchable keys
    */
  static public enum SearchKey
  {
	  NodeName("name"),
	  NodeIdentifier("batch_uid"),
	  NodeDescription("description"),
	  /**
	   * NodeName and NodeParentEntityName share the name column. columnFor tells them apart by
	   * qualifying NodeParentEntityName with the parent alias.
	   */
	  NodeParentEntityName("name");

	  private String _dbColumn;

	  SearchKey(String dbColumn)
	  {
		  _dbColumn = dbColumn;
	  }
	  public String getDbColumn() {return _dbColumn;}
  }

  /*********************************************************************************************
   * Enumeration of sort columns.
   */  
  static public enum SortColumn
  {
    NodeName("name"),
    NodeIdentifier("batch_uid"),
	NodeDescription("description"),
	/**
	 * Mirrors SearchKey. generateOrderByClause chooses the parent alias for NodeParentEntityName
	 * and the main alias for the rest.
	 */
	NodeParentEntityName("name");
	
	private String _dbSortColumn;
	
	SortColumn(String dbSortColumn)
	{
		_dbSortColumn = dbSortColumn;
	}
	
	public String getName()
	{
		return name();
	}
	
	public String getDbSortColumn() 
	{
	  return _dbSortColumn;
	}
  };
  
  /*****************************************************************************************
   * Constructor
   * 
   * @param queryType - Type of query to build
   * @param searchKeys - Fields to search on
   * @param operator - Search operator. For valid options see SearchOperator.java
   * @param value - Value which will be used for the search
   * @param sortColumn - ResultSet will be sorted by this column. For valid options see SortColumn
   * @param nodes - List of nodes 
   * @param ascending - Ascending
   * @param currentPage - Current page number
   * @param resultsPerPage - Results per page. Specify a -1 to return all results
   */
  public NodeSearch(QueryType queryType, SearchKey[] searchKeys, SearchOperator operator, Object value, 
		            SortColumn sortColumn, List<Node>nodes, boolean ascending, int currentPage, int resultsPerPage)
  {
	  _query = instantiateQuery(queryType, searchKeys, operator, value, nodes);

	  _query.setAscending(ascending);
	  _query.setCurrentPage(currentPage);
	  _query.setPageSize(resultsPerPage);
	  // The sort is stored as the enum constant name and mapped back to a SortColumn in
	  // generateOrderByClause. A null column falls back to NodeName.
	  _query.setSort(null == sortColumn ? DEFAULT_SORT_COL.name() : sortColumn.name());
	  // Any page size other than -1 pages with currentPage; -1 returns every row.
	  _query.setUsePaging(!(resultsPerPage == -1));
  }
  
  
  /*****************************************************************************************
   * Get the search query that was formed by the search parameters.
   */
  public SelectQuery getQuery()
  {
    return _query;
  }
  
  /**
   * MoveSearch differs from EntitlementSearch only in allowing parentless rows. SearchAll ignores
   * the nodes argument.
   */
  private NodeSearchQuery instantiateQuery(QueryType queryType, SearchKey[] searchKeys, SearchOperator operator,
                                      Object value, List<Node>nodes)
  {
	  NodeSearchQuery query = null;
	  
	  switch (queryType)
	  {
		  case EntitlementSearch:
			query = new NodeSearchQuery(searchKeys, operator, value, nodes);
			break;
		  case MoveSearch:
			query = new NodeSearchQuery(searchKeys, operator, value, nodes, true);
		  	break;
		  case SearchAll:
			query = new HierarchicalNodeSearchQuery(searchKeys, operator, value);
			break;
		  default:
			throw new IllegalArgumentException(String.format("Unsupported query type %s specified", queryType.name()));
	  }

	  return query;
  }
  
  
  /**********************************************************************************************
   * Class NodeSearchQuery
   * 
   * 
   */
  private static class NodeSearchQuery extends AbstractSearchQuery
  { 
    /**
     * Aliases for the searched node and its parent in the self-join on mi_node. Every generated
     * clause refers to columns through them.
     */
    protected static final String MAIN_NODE_ALIAS = "mn";
    protected static final String PARENT_NODE_ALIAS = "pn";
    
	  /**
	   * The main node loads id, name, batch UID, description and parent Id. The parent loads only
	   * id and name, which is all processRow reads from it.
	   */
	  private static final DbObjectMap NODE_MAP = new FilteredDbObjectMap(AnnotationMappingFactory.getMap(NodeInternal.class),
		                                                                        new String[] {"id", "name", "batchUid", "description", "parentId"});
	  
	  private static final DbObjectMap PARENT_NODE_MAP = new FilteredDbObjectMap(AnnotationMappingFactory.getMap(NodeInternal.class),
	                                                                                   new String[] {"id", "name"});


	  protected SearchKey[] _searchKeys;
	  protected SearchOperator _operator;
	  protected Object _value;
	  /**
	   * Built on the first row and reused for the rest of the result set.
	   */
	  private DbUnmarshaller _unmarshaller;
	  private List<Node> _nodes;
	  private boolean _allowRootNode = false;
	 
  	// Constructor
	  public NodeSearchQuery(SearchKey[] searchKeys, SearchOperator operator, Object value, List<Node> nodes)
	  {
		  this(searchKeys, operator, value, nodes, false);
	  }
	  
	  public NodeSearchQuery(SearchKey[] searchKeys, SearchOperator operator, Object value, List<Node> nodes, boolean allowRootNode)
	  {
		  _searchKeys = searchKeys;
		  _operator = operator;
		  _value = value;
		  _nodes = nodes;
		  _allowRootNode = allowRootNode;
		  _unmarshaller = null;
	  }
	  
	  // Generates the SELECT portion of the query.
	  @Override
	  protected String generateSelectColumns() 
	  {
		  return String.format("select %s, %s ",
                           NODE_MAP.getSelectColumnListSql(MAIN_NODE_ALIAS), PARENT_NODE_MAP.getSelectColumnListSql(PARENT_NODE_ALIAS));
	  }
	  
	  // Generates the FROM portion of the query.
	  @Override
	  protected String generateFromClause() 
	  {
		  StringBuilder fromClause = new StringBuilder();

		  fromClause.append(" from mi_node ");
		  fromClause.append(MAIN_NODE_ALIAS).append(" ");

		  // Use left outer join if the root node is being included
		  fromClause.append(_allowRootNode ? " left outer join " : " inner join ");
		  
		  // The inner join drops any node whose parent_pk1 matches no row. The outer join keeps
		  // such nodes with null parent columns, which processRow turns into an empty parent name.
		  fromClause.append(" mi_node ");
		  fromClause.append(PARENT_NODE_ALIAS).append(" ");
		  fromClause.append("on (");
		  fromClause.append(MAIN_NODE_ALIAS).append(".").append("parent_pk1");
		  fromClause.append("=");
		  fromClause.append(PARENT_NODE_ALIAS).append(".").append("pk1");
		  fromClause.append(") ");
		  
		  return fromClause.toString();
		 
	  }

	  /* Generates the WHERE clause of the query. The WHERE clause is generated from the 
	  * search key, operator and value passed from the manager.
	  */
	  @Override
	  protected String generateWhereClause()
	  {
		  StringBuilder result = new StringBuilder(" WHERE ");
		  // Only the first search key takes part in this query's condition, so the key array must
		  // have at least one entry.
		  String column = columnFor(_searchKeys[0]);

		  switch (_operator)
		  {
		    // Equals, Contains and StartsWith all use the case-insensitive LIKE helper, which
		    // receives the operator to shape the pattern; for these the value must be a String.
		    // NotBlank ignores the value.
		    case Equals:
		    case Contains:
		    case StartsWith: 
		    appendCaseInsensitiveLike(result, column, (String)_value, _operator);
		    break;
		  case NotBlank:
			appendNotBlank(result, column);
			break;
		    default:
		      throw new IllegalArgumentException(String.format("Unsupported search operator %s specified", _operator.name()));
		  }

		  // Append the IN clause containing the node IDs.
		  result.append(" AND ");
		  // The node filter is ANDed after the key condition, so only nodes in _nodes can match.
		  result.append(generateInClause(new StringBuilder(MAIN_NODE_ALIAS).append(".").append("pk1").toString(), _nodes));		

		  return result.toString();
	  }

	  /* The aliased column of a search key: the parent node's for NodeParentEntityName, else the
	  * main node's.
	  */
	  protected static String columnFor(SearchKey searchKey)
	  {
	    // Example: NodeDescription gives mn.description, and NodeParentEntityName gives pn.name.
	    String alias = SearchKey.NodeParentEntityName == searchKey ? PARENT_NODE_ALIAS : MAIN_NODE_ALIAS;
	    return alias + "." + searchKey.getDbColumn();
	  }
	  
	 
	  /*Generates the ORDER BY portion of the query. Ordered by the sort column defined
	  * in the manager. 
	  */
	  @Override
	  protected String generateOrderByClause()
	  {
	    // The stored sort string is the constant name set by the NodeSearch constructor, mapped
	    // here to its alias and column.
	    SortColumn sc = DEFAULT_SORT_COL;
	    
	    try
      {
        sc = SortColumn.valueOf(getSort());
      }
      catch(EnumConstantNotPresentException e) 
      {
        LogServiceFactory.getInstance().logDebug("Unknown sort column: " + getSort() + ". Using default instead.", e);
      }
	    
	    DbType dbType = getBbDatabase().getType();
	    DbTypeProperties dbProperties = dbType.getProperties();
	    DbTypeDML dml = dbType.getDML(); 
	    
		String alias = sc == SortColumn.NodeParentEntityName ? PARENT_NODE_ALIAS : MAIN_NODE_ALIAS;
		String order = this.isAscending() ? "" :"desc";
		String columnName = alias +"." + sc.getDbSortColumn(); // NOPMD
		// On case-sensitive databases the column is wrapped in the dialect's lower-case form so
		// that names sort regardless of case. Example: descending on NodeParentEntityName gives
		// order by pn.name desc, wrapped where required.
		String orderBy = dbProperties.isCaseSensitive() ? dml.getColumnInLowerCase(columnName) : columnName;
		
		return " order by " + orderBy + " " + order;
		
	  }
	  
	  @Override
	  // Create an unmarshaller object for our results
	  protected DbUnmarshaller createUnmarshaller() 
	  {
	    // Reads the main node columns and then the parent columns of the same row, giving a
	    // two-element list in that order.
	    return new ChainedDbUnmarshaller(NODE_MAP.getUnmarshaller(MAIN_NODE_ALIAS), PARENT_NODE_MAP.getUnmarshaller(PARENT_NODE_ALIAS));
	  }

	  @Override
	  // Process the returned row
	  protected void processRow(ResultSet rst)
	    throws SQLException, PersistenceException
	  {
	    // Initialised against the first row's result set; each later call unmarshalls the current
	    // row with the same instance.
	    if (_unmarshaller == null)
	    {
	      _unmarshaller = createUnmarshaller();
	      _unmarshaller.init(getContainer(), rst);
	    }

	    List<Object> result = (List<Object>)_unmarshaller.unmarshall();
	    NodeInternal mainNode = (NodeInternal)result.get(0);
	    NodeInternal parentNode = (NodeInternal)result.get(1);

	    // When no parent object comes back, the parent name is set to an empty string instead of
	    // null.
	    mainNode.setParentName(null == parentNode ? "" : parentNode.getName());
      addResult(mainNode);
	  }
	  
	  /**
	   * Generate SQL to include an IN list of node IDs.
	   * 
	   * @param nodeIdColumn
	   * @param nodes
	   * @return
	   */
	  private String generateInClause(String nodeIdColumn, List<Node> nodes) {
		  // Splits the Ids into groups no larger than the database's IN parameter limit, joined by
		  // OR inside one outer parenthesis. Example: with a limit of 2 and nodes whose pk1 values
		  // are 1, 2 and 3, this yields ( mn.pk1 IN ( 1, 2 ) OR mn.pk1 IN ( 3 ) ).
		  DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
		  int batchSize = dml.getDefaultInExpressionParameterLimit();
		  StringBuilder inClause = new StringBuilder(" ( ").append(nodeIdColumn).append(" IN ( ");
		  boolean addComma = false;
		  int count = 1;
		  
		  for(Node node : nodes) {
			  // count starts at 1, so a new OR group opens once batchSize Ids have been written to
			  // the current one.
			  if(count > batchSize) {
				  addComma = false;
				  count = 1;
				  inClause.append(" ) OR ").append(nodeIdColumn).append(" IN ( ");
			  }
			  if(addComma) {
				  inClause.append(", ");
			  }
			  inClause.append(IdWrapper.getPk1AsSqlString(node.getNodeId()));
			  count++;
			  addComma = true;
		  }
		  
		  inClause.append(" ) ) ");
		  
		  return inClause.toString();
	  }
  }

  /**
   * Drops the node-list filter and builds an OR of contains matches over every search key. It
   * passes a null node list because the overriding where clause never reads it.
   */
  private static class HierarchicalNodeSearchQuery extends NodeSearchQuery
  {
    public HierarchicalNodeSearchQuery(SearchKey[] searchKeys, SearchOperator operator, Object value)
    { 
      super(searchKeys, operator, value, null);
    }
    
    @Override
    protected String generateWhereClause()
    {
      StringBuilder result = new StringBuilder(" where ");

      switch(_operator){
        case Contains:
          // The value is trimmed and lower-cased once. For each key it is escaped for LIKE
          // wildcards and formatted by the operator, so each key's LIKE test gets its own bound
          // parameter. Example: keys NodeName and NodeIdentifier give dialect LIKE tests on
          // mn.name and mn.batch_uid joined by or, with two parameters added.
          String value = ((String)_value).trim().toLowerCase();
          int index = 0;
          for(SearchKey searchKey : _searchKeys)
          {
            // Every key after the first is preceded by or, so a single key produces no connector.
            if (index > 0)
            { 
              result.append(" or ");
            }

            String column = columnFor(searchKey);
            DbType dbType = getBbDatabase().getType();
            DbTypeProperties dbProperties = dbType.getProperties();
            DbTypeDML dml = dbType.getDML();
            result.append(dml.like(column, dbProperties.isCaseSensitive(), true, true)).append(" ");
            index++;
            addParameter(_operator.formatValue(dml.escapeLikeWildcards(value)));
          }
          break;
        default:
          throw new IllegalArgumentException(String.format("Unsupported search operator %s specified", _operator.name()));
      }

      return result.toString();
    }
  }
}
