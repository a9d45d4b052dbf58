package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AggregateObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Bindable;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriteriaSource;
import blackboard.platform.query.QuerySupport;
import blackboard.platform.query.Reference;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A select query supporting multiple joins.
 *
 * It is better to reference values using aliases, and this easily supports it.  If we don't have an alias,
 * then it is ambiguous.  However, when we refer to an alias of the query, we then need a map to
 * determine the mappings.  I will keep a map of all of the joins I have referenced.  Each criteria
 * will refer to "alias.mapping" and the query task can access the mappings for that alias.
 *
 * We supports one of each type of join: INNER JOIN, LEFT OUTER JOIN, RIGHT OUTER JOIN, and
 * FULL OUTER JOIN.
 *
 * All values should have aliases.  If not, then we use the table name.  (BOO).
 *
 * To implement, create the join, and call addJoin with an alias and a Map
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SimpleJoinQuery extends UnmarshallSelectQuery implements Bindable
{
  private final DbObjectMap _primaryMap;
  private final String      _primaryAlias;
  // Insertion order matters: it fixes the order of JOIN clauses in the SQL, the order of bound
  // parameters, and the order of unmarshalled objects in each row. A second join with the same
  // alias replaces the first but keeps the first one's position.
  private final Map<String, Join> _joins = new LinkedHashMap<String, Join>();
  private DbUnmarshaller    _unmarshaller;
  private boolean           _distinct       = false;
  private boolean           _useColumnAliases  = true;
  private boolean           _aggregation    = false;
  private boolean           _singleObject   = false;

  /**
   * Keeps track of the DbObjectMap usages for a given alias -- in conjunction with the
   * _joins Map.
   */
  private final Map<String, DbObjectMap> _selectMaps = new HashMap<String, DbObjectMap>();


  /**
   * Constructor
   * @param map - primary object mapping
   * @param alias - primary object map alias
   */
  public SimpleJoinQuery(DbObjectMap map, String alias)
  {
    // Every column is qualified by alias, so a null alias would leave references ambiguous. An
    // empty string is not rejected here.
    if(alias == null)
    {
      // Literally can't tell which table this may come from.
      throw new IllegalArgumentException("Join queries REQUIRE an alias on every table.");
    }
    _primaryMap = map;
    _primaryAlias = alias;
    _distinct = false;
    // Aggregate primary maps turn on GROUP BY generation; joins may also turn it on later, but
    // nothing turns it off.
    _aggregation = (_primaryMap instanceof AggregateObjectMap);
    
    // The primary alias is registered so criteria can refer to "alias.attribute" before any join
    // is added.
    getQuerySupport().getDbMappingQueryContext().registerMap(_primaryAlias, map);
  }

  public SimpleJoinQuery(DbObjectMap map, String primaryAlias, boolean blUseColumnAliases)
  {
    this(map,primaryAlias);
    setUseColumnAliases(blUseColumnAliases);
  }

  @Override
  public boolean equals(Object obj)
  {
    if( obj == null || this.getClass() != obj.getClass() )
    {
      return(false);
    }
    else
    {
      SimpleJoinQuery query = (SimpleJoinQuery)obj;
      // Equality and hashCode include the query support, the joins with their criteria, and every
      // flag. _selectMaps is left out, so two queries that differ only in select maps compare
      // equal.
      return( Objects.equals( this.getQuerySupport(), query.getQuerySupport() ) &&
          Objects.equals( this._primaryMap, query._primaryMap ) &&
          Objects.equals( this._primaryAlias, query._primaryAlias ) &&
          Objects.equals( this._joins, query._joins ) &&
          Objects.equals( this._unmarshaller, query._unmarshaller ) &&
          Objects.equals( this._distinct, query._distinct ) &&
          Objects.equals( this._useColumnAliases, query._useColumnAliases ) &&
          Objects.equals( this._aggregation, query._aggregation ) &&
          Objects.equals( this._singleObject, query._singleObject ) );
    }
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( this.getQuerySupport().hashCode(),
            this._primaryMap,
            this._primaryAlias,
            this._joins,
            this._unmarshaller,
            this._distinct,
            this._useColumnAliases,
            this._aggregation,
            this._singleObject );
  }

  @Override
  public boolean hasUniqueIdentity()
  {
    // Subclasses report false, since their extra state is not part of equals.
    return( this.getClass() == SimpleJoinQuery.class );
  }

  /**
   * Get whether or not we should include SELECT DISTINCT in the query
   * @return true if distinct is added
   */
  public boolean getDistinct()
  {
    return _distinct;
  }

  /**
   * Add the distinct keyword to the query, or not.
   * So far, it seems useful to make it optional at query
   * time.
   * @param b - true = add distinct, false = don't
   */
  public void setDistinct(boolean b)
  {
    this._distinct = b;
  }
  
  /**
   * Make the join output an aliased or non aliased version of the DbMapping columns.
   * You can set this after the Join has been instantiated.  Setting this is purely a matter
   * of determining how your WhereClause will reference the columns.  If it does not use
   * column aliases, then {@link WhereClause} columns will be fully qualified table/column.
   * If it uses aliases, WhereClause should specify just the table alias.
   *
   * THIS SHOULD BE COMPLETELY TRANSPARENT TO USERS OF THE JOIN QUERY.
   * @param blUseColumnAliases - in the resulting Join SQL, should we make the columns like
   * <b>table.columnName AS alias</b>, or should we just make the columns <b>table.columnName</b>.
   */
  protected void setUseColumnAliases(boolean blUseColumnAliases)
  {
    this._useColumnAliases = blUseColumnAliases;
  }

  /**
   * This returns true if we should be returning a single object.  We may return to processRow
   * an object and call addResult.  In which case, it will just add that object to the result set.
   * You can change this with setSingleObject.  Whenever you do, the resulting query mapping
   * may be different (i.e., if AggregateObjectMaps are in the select columns).  
   *
   * There can be no joins in the select if this flag is set.
   *
   * THIS SHOULD BE COMPLETELY TRANSPARENT TO USERS OF THE JOIN QUERY.
   *
   * @return true or false
   */
  public boolean isSingleObject()
  {
    return this._singleObject;
  }

  /**
   * Sets whether we're processing a single object as the entry being searched or we place
   * objects in a list.  For Join based queries (non-single object) the ordinality is observed
   * in the results.  So
   *
   * a = new A
   * b = new B
   *
   * returns a = [AB], b = [AB].  this is just an object adapter ala a->b.  The order of the results
   * is a is first object in Select followed by objects in the join that are 'in select' 
   *
   * If we're returning a single object, then we don't want the list.
   * @param b
   */
  public void setSingleObject(boolean b)
  {
    // This check runs whether b is true or false, so once an in-select join exists even
    // setSingleObject(false) throws.
    if(this.containsJoinsInSelect())
    {
      throw new IllegalStateException("This query already contains joins in the select clause.  You can not" +
                                          " set it to return a single object.");
    }
    else
    {
      this._singleObject = b;
    }
  }
  
  /**
   * The select may contain non-primary objects, but we need to make sure the map
   * is the correct mapping for the alias specified.  The default for mappings
   * is the primary mapping -> always assume the first supplied DbObjectMap given
   * an alias is their native or preferred mapping.
   *
   * @param alias - the alias for which you want to return a map represented by
   *                a RDBMS view or non-complex object.
   *
   * @param map -- the map to use when selecting the columns for the alias.
   *
   * @throws IllegalArgumentException - if no map is known for the alias.
   */
  public void addSelectMap(String alias, DbObjectMap map) throws IllegalArgumentException
  {
    // The alias must already be the primary or a joined alias; otherwise the lookup throws before
    // the IllegalArgumentException is reached.
    if(getMapByAlias(alias) == null)
    {
      throw new IllegalArgumentException(alias);
    }
    else
    {
      this._selectMaps.put(alias, map);
    }
  }

  /**
   * Referring to the Criteria for this join, we can pre-qualify "this.attribute" with the primary
   * DbObjectMap's Alias name: primary.attribute.  this will map to the mapping for the primary.
   *
   * @param alias
   * @param attribute
   * @return the db mapping for the 'attribute' mapped to the map who has 'primaryAlias' as an alias.
   */
  public Mapping getDbMapping(String alias, String attribute)
  {
    // Throws NullPointerException if the alias matches neither the primary nor a join, or if the
    // attribute is unknown to the map and getMapping returns null.
    return getMapByAlias(alias).getMapping(attribute);
  }

  /**
   * We have the primary DbObjectMap, which has the alias _primaryAlias and we have a set
   * of joins using a mapping lookup with the correct alias.  Join is considering the right side of
   * <i> table.table_key_column = joined_table.join_key_column </i>, where <i>table</i> is the primary.
   *
   * @param alias -- the alias
   */
  protected DbObjectMap getMapByAlias(String alias)
  {
    // Throws NullPointerException on a null alias.
    if(alias.equals(_primaryAlias))
    {
      return _primaryMap;
    }
    else
    {
      // An unknown alias gives a null join here, and the next line then throws
      // NullPointerException rather than returning null. For that reason addSelectMap throws on an
      // unknown alias instead of reaching its own null check.
      Join join = _joins.get(alias);
      return join.getJoinedMap();
    }
  }


  /**
   * Returns the select map registered for the alias with addSelectMap, or the
   * map from getMapByAlias if there is none.
   *
   * @param alias -- the alias
   */
  protected DbObjectMap getSelectMapByAlias(String alias)
  {
    // A select map only changes which columns are selected and how rows are unmarshalled. The FROM
    // clause and the grouping still use the map from getMapByAlias.
    DbObjectMap map = _selectMaps.get(alias);

    if(map != null)
    {
      return map;
    }
    else
    {
      return getMapByAlias(alias);
    }
  }

  /**
   * Add a join using the selection attribute as the key column and the primary map's key column as the 
   * value column.  Essentially, type <i>select * from joined_table, primary_table where
   * primary_table.primary_key = joined_table.joined_key</i>.
   *
   * @param joinType - the JoinType
   * @param joinedMapping - the attribute in the joinedMap to equate 
   * @param primaryMappingAttribute - the attribute in the primary
   * @param joinedMap - a map to join
   * @param joinedAlias - the alias you want to use
   * @param includeJoinInSelectMap - do we select the map and include it for the entries.
   *      For criteria, use it, but you don't need to select it.
   */
  public Join addJoin(JoinType joinType, DbObjectMap joinedMap, String joinedAlias,
                        String joinedMapping, String primaryMappingAttribute, boolean includeJoinInSelectMap)
  {
    Join join = addJoin(joinType, joinedMap, joinedAlias,includeJoinInSelectMap);
    // The join condition is built as joined.joinedMapping = primaryAlias.primaryMappingAttribute
    // and added to the join's own criteria, so it is rendered after ON.
    join.getCriteria().add(join.getCriteria().equal(joinedMapping, new Reference(_primaryAlias, primaryMappingAttribute)));

    return join;
  }

  /**
   * Add a join using the selection attribute as the key column and the primary map's key column as the
   * value column.  Essentially, type <i>select * from joined_table, primary_table where
   * primary_table.primary_key = joined_table.joined_key</i>.
   *
   * This will check the primary and the join.
   *
   * @param joinType - the JoinType
   * @param joinedMapping - the attribute in the joinedMap to equate
   * @param primaryMappingAttribute - the attribute in the primary
   * @param joinedMap - a map to join
   * @param joinedAlias - the alias you want to use
   * @param primaryAlias - the primary alias you want to use
   * @param includeJoinInSelectMap - do we select the map and include it for the entries.
   *      For criteria, use it, but you don't need to select it.
   */
  public Join addJoin(JoinType joinType, DbObjectMap joinedMap, String joinedAlias,
                        String joinedMapping, String primaryAlias, String primaryMappingAttribute, boolean includeJoinInSelectMap)
  {
    // The right side of the condition is an earlier join, so that join must already have been
    // added under primaryAlias.
    Join join = addJoin(joinType, joinedMap, joinedAlias, primaryAlias, includeJoinInSelectMap);
    join.getCriteria().add(join.getCriteria().equal(joinedMapping, new Reference(primaryAlias, primaryMappingAttribute)));

    return join;
  }

  /**
   * We're not going to use the key column for the key comparison.  You might want this if you
   * for instance want to test is <i>my</i> table.column['something'] like ... data ... and you want to
   * add this criteria <i>as part of this join</i>.
   *
   * @param joinType - the Join Type
   * @param joinedMap - the map we are joining
   * @param joinedAlias - associated Query Alias
   * @param includeJoinInSelectMap - do we select the map and include it for the entries.
   *      For criteria, use it, but you don't need to select it
   *
   * @return
   */
  public Join addJoin(JoinType joinType, DbObjectMap joinedMap, String joinedAlias,
                boolean includeJoinInSelectMap)
  {
    final Join join = new Join(joinType,joinedMap,joinedAlias, _primaryMap, _primaryAlias,includeJoinInSelectMap,getQuerySupport());

    addJoin(join);
    return join;
  }

  /**
   * We're not going to use the key column for the key comparison.  You might want this if you
   * for instance want to test is <i>mine</i> table.column['something'] like ... data ... and you want to
   * add this criteria <i>as part of this join</i>.
   *
   * This needs to have an existing primary alias already defined
   *
   * @param joinType - the Join Type
   * @param joinedMap - the map we are joining
   * @param joinedAlias - associated Query Alias
   * @param primaryAlias - the associated primary alias
   *
   * @param includeJoinInSelectMap - do we select the map and include it for the entries.
   *      For criteria, use it, but you don't need to select it
   *
   * @return
   */
  public Join addJoin(JoinType joinType, DbObjectMap joinedMap, String joinedAlias,
                      String primaryAlias, boolean includeJoinInSelectMap)
  {
    // Only joined aliases are looked up here; passing the query's primary alias throws, because
    // the primary table is not stored in _joins.
    Join existingPrimary = this._joins.get(primaryAlias);
    if(existingPrimary == null)
    {
      throw new IllegalArgumentException("Primary join '" + primaryAlias + "' has not been made yet.");
    }

    Join join = new Join(joinType,joinedMap,joinedAlias,existingPrimary.getJoinedMap(), existingPrimary.getJoinedAlias(), includeJoinInSelectMap,getQuerySupport());

    addJoin(join);
    return join;
  }


  public String toString()
  {
    return getSqlQuery();
  }

  /**
   * Add a join to the resulting query.  This will put the Join into the join map allowing
   * us to refer to a table using an alias.
   * @param join - the join to add
   */
  protected void addJoin(Join join)
  {
    // A join that only feeds criteria may still be added to a single-object query.
    if(this.isSingleObject() && join.isInSelect())
    {
      throw new IllegalStateException("This query is set to return a single object." +
                                        "  You can not add a join to the select clause.");
    }

    // An existing alias is overwritten silently; the earlier join disappears from the SQL, the
    // binding and the unmarshaller chain.
    this._joins.put(join.getJoinedAlias(),join);

    // Once any map is an AggregateObjectMap the flag stays set, even if that join is later
    // replaced, and the query gains a GROUP BY clause.
    _aggregation |= (join.getJoinedMap() instanceof AggregateObjectMap);

    // Registering the alias lets criteria written as "alias.attribute" resolve to this joined map.
    getQuerySupport().getDbMappingQueryContext().registerMap(join.getJoinedAlias(), join.getJoinedMap());
  }

  /**
   * the table that the joins reference
   * @return
   */
  protected String getPrimaryAlias()
  {
    return _primaryAlias;
  }

  protected DbObjectMap getPrimaryMap()
  {
    return _primaryMap;
  }

  /**
   * list of joins
   * @return
   */
  protected Map<String, Join> getJoins()
  {
    return _joins;
  }

  protected DbUnmarshaller createUnmarshaller()
  {
    return createDefaultUnmarshaller();
  }

  protected DbUnmarshaller getUnmarshaller()
  {
    // If no unmarshaller is set, a new default one is built on every call, so processRow builds
    // one for each row.
    return _unmarshaller == null ? createUnmarshaller() : _unmarshaller;
  }

  public void setUnmarshaller(DbUnmarshaller unmarshaller)
  {
    _unmarshaller = unmarshaller;
  }

  /**
   * Add an unmarshaller to the chain.  if its null, don't do it.
   * @param um
   * @param chain
   */
  private void addUnmarshaller(DbUnmarshaller um, ChainedDbUnmarshaller chain)
  {
    if(um != null)
    {
      chain.add(um);
    }
  }


  /**
   * We can't have elements in the join if we're supposed to return a single object.  We're not
   * enforcing a single object for unmarshalling across other joins.
   * @return
   */
  private  boolean containsJoinsInSelect()
  {
    for(Join join : this._joins.values())
    {
      if(join.isInSelect())
      {
        return(true);
      }
    }

    return(false);
  }

  protected final DbUnmarshaller createDefaultUnmarshaller()
  {
    // This state can be reached through a subclass calling addJoin(Join), which bypasses
    // setSingleObject's check.
    if (this.isSingleObject() && this.containsJoinsInSelect())
    {
      throw new IllegalStateException("This query is set to return a single object but there are joins in the select clause.");
    }
    DbUnmarshaller primary = getSelectMapByAlias(_primaryAlias).getUnmarshaller(_primaryAlias);

    // In single-object mode the primary unmarshaller is used alone, so each row yields one object
    // instead of a list.
    if(this.isSingleObject())
    {
      return(primary);
    }
    else
    {
      ChainedDbUnmarshaller chain = new ChainedDbUnmarshaller();
      addUnmarshaller(primary,chain);
        
      // Chain order is primary first, then in-select joins in insertion order. This matches the
      // column order in generateSql, so row lists follow the same order, e.g. [A, B].
      for(Join join : _joins.values())
      {
        if(join.isInSelect())
        {
          DbUnmarshaller joinUm = getSelectMapByAlias(join.getJoinedAlias()).getUnmarshaller(join.getJoinedAlias());
          addUnmarshaller(joinUm,chain);
        }
      }
        
      return(chain);
    }
  }

  /**
   * list of objects returned are used to unmarshall.
   *
   */
  protected void processRow(ResultSet rst) throws SQLException, PersistenceException
  {
    DbUnmarshaller um = getUnmarshaller();

    um.init(_container,rst);

    // A chained unmarshaller yields a List, which transformRow may reshape. A null result, from
    // either step, adds nothing for that row.
    Object o = um.unmarshall();
    if (o instanceof List)
    {
      o = transformRow((List)o);
    }
    if(o != null)
    {
      addResult(o);
    }
  }

  private void bindMappings(DbObjectMap map, PreparedStatement stmt, BindIndex index) throws SQLException
  {
    List<Mapping> list = map.getMappingList();

    for(Mapping mapping : list)
    {
      if(mapping instanceof Bindable)
      {
        ((Bindable)mapping).bind(stmt,index);
      }
    }
  }

  public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
  {
    // Bind order must match the order of "?" placeholders in generateSql: primary map mappings and
    // the primary map first (the FROM table), then each join's table and ON criteria in insertion
    // order, then the where clause from the query support. Reordering any of these shifts every
    // later parameter index.
    bindMappings(getPrimaryMap(),stmt,index);

    if(getPrimaryMap() instanceof Bindable)
    {
      ((Bindable)getPrimaryMap()).bind(stmt,index);
    }

    // _joins is a LinkedHashMap, so joins bind in the same order they were appended to the FROM
    // clause.
    for(Join join : this.getJoins().values())
    {
      join.bind(stmt,index);
    }
    getQuerySupport().bind(stmt, index);
  }

  protected Statement prepareStatement(Connection con) throws SQLException
  {
    String query = getSqlQuery();

    PreparedStatement stmt = con.prepareStatement(query);

    BindIndex index = new BindIndex();

    this.bind(stmt,index);

    return(stmt);
  }

  /**
   * GROUP BY <column list not defined by Aggregate Functions or MAX/MIN>
   * @param map
   * @param primaryAlias
   * @param groupings
   */
  private void addGroupings(DbObjectMap map, String primaryAlias, StringBuilder groupings)
  {
    // For an aggregate map only its simple mappings are grouped, since aggregate columns must not
    // appear in GROUP BY.
    List<Mapping> groupByListPrimary =
      (map instanceof AggregateObjectMap ? ((AggregateObjectMap)map).getSimpleMappingList() : map.getMappingList());

    // Group-by columns are written without column aliases and with duplicates allowed, so they
    // repeat the select expressions exactly.
    String groupByPrimary = MappingUtils.getSelectColumnListSql(groupByListPrimary, primaryAlias,getBbDatabase(), false, true);

    groupings.append(groupByPrimary);

  }

  public String getSqlQuery()
  {
    return generateSql(true);
  }

  public String getSqlQueryNoColumnDuplicate()
  {
    return generateSql(false);
  }

  // allowColumnDuplicate is passed to MappingUtils for the select list only. getSqlQuery passes
  // true and getSqlQueryNoColumnDuplicate passes false.
  protected String generateSql(boolean allowColumnDuplicate)
  {
    StringBuilder columns = new StringBuilder();
    StringBuilder table = new StringBuilder();
    StringBuilder groupings = new StringBuilder();

    String primaryTableName = _primaryMap.getTableName();

    String columnList = MappingUtils.getSelectColumnListSql(getSelectMapByAlias(_primaryAlias).getMappingList(), _primaryAlias, getBbDatabase(), _useColumnAliases, allowColumnDuplicate);

    columns.append(columnList);

    // The comma separator depends on whether the primary map produced any columns, so an empty
    // primary column list does not leave a leading comma.
    boolean addComma = StringUtil.notEmpty(columns.toString());

    table.append(primaryTableName);

    String alias = null;
    if(_primaryAlias != null)
    {
      table.append(" ");
      table.append(_primaryAlias);
      alias = _primaryAlias;
    }

    if(_aggregation)
    {
      // GROUP BY begins with the primary table's columns even if later joins add more.
      addGroupings(_primaryMap,alias, groupings);
    }
    //
    // build the columns that we're selecting and the table structure
    //
    for(Join join : _joins.values())
    {
      if(join.isInSelect())
      {
        DbObjectMap map   = join.getJoinedMap();
        alias = join.getJoinedAlias();

        if(addComma)
        {
          columns.append(", ");
        }
        addComma = true;

        columnList = MappingUtils.getSelectColumnListSql(getSelectMapByAlias(alias).getMappingList(), alias, getBbDatabase(), _useColumnAliases, allowColumnDuplicate);

        columns.append(columnList);
        // Groupings follow the same in-select joins as the columns. Joins used only for criteria
        // add neither columns nor groupings.
        if(_aggregation)
        {
          // The separator assumes the primary grouping text is not empty; an empty one would leave
          // the clause starting with a comma.
          groupings.append(", ");
          addGroupings(map, alias, groupings);
        }
      }

      // Every join, selected or not, goes into FROM as "<TYPE> table alias ON criteria".
      table.append(" ");
      table.append(join);
    }


    String tableString = table.toString();
    String columnString = columns.toString();

    //
    // build the query
    //
    StringBuilder sb = new StringBuilder(tableString.length() + columnString.length() + groupings.length() + 32);
    sb.append("SELECT ");
    sb.append(_distinct ? "DISTINCT " : "");
    sb.append(columns.toString());
    sb.append(" FROM ");
    sb.append(table.toString());

    // The query support appends its clauses (such as WHERE) before GROUP BY, so its bind values
    // come last in bind().
    getQuerySupport().generateSql(sb);

    if(_aggregation)
    {
      sb.append(" GROUP BY ");
      sb.append(groupings);
    }

    return sb.toString();
  }

  /**
   * Override this and the class using this join to allow you to change the unmarshaller
   * object.  It is allowed to return null.
   *
   * @param objects
   * @return
   */
  protected Object transformRow(List<Object> objects)
  {
    return objects;
  }

  public enum JoinType
  {
    Inner("INNER JOIN"), LeftOuter("LEFT OUTER JOIN"), RightOuter("RIGHT OUTER JOIN"), FullOuter("FULL OUTER JOIN");

    private final String _join;

    JoinType(String s)
    {
      _join = s;
    }

    /**
     * This produces, for example, "LEFT OUTER JOIN table t ON t.x = p.y". The predicate comes from
     * the join's criteria.
     */
    protected String createSql(String tableName, String alias, String equalityPredicate)
    {
        return( _join + " " + tableName + " " + alias + " ON " + equalityPredicate );
    }
  }

  public static class Join implements CriteriaSource, Bindable
  {
    private final JoinType _joinType;
    private final DbObjectMap _primaryMap;
    private final String      _primaryAlias;
    
    private final DbObjectMap _joinedMap;
    private final String      _joinedAlias;
    private final Criteria    _criteria;
    private final boolean     _includeInSelect;

    private Join(JoinType joinType, DbObjectMap joinedMap, String joinAlias, DbObjectMap primaryMap, String primaryAlias, boolean includeIsSelect, QuerySupport querySupport )
    {
      _joinType    = joinType;

      _primaryMap = primaryMap;
      _primaryAlias = primaryAlias;
      
      _joinedMap   = joinedMap;
      _joinedAlias = joinAlias;
      _includeInSelect = includeIsSelect;
      // With a null alias the criteria is keyed by the table name, but createSql still writes the
      // alias, which would then print as "null".
      _criteria = querySupport.getQueryContext().createCriteria(joinAlias == null ? joinedMap.getTableName() : joinAlias);
    }

    public DbObjectMap getPrimaryMap()
    {
      return(_primaryMap);
    }
    
    public DbObjectMap getJoinedMap()
    {
      return(_joinedMap);
    }

    public String getPrimaryAlias()
    {
      return(_primaryAlias);
    }

    public String getJoinedAlias()
    {
      return(_joinedAlias);
    }

    /**
     * Is this built on top of objects in the select, or objects in the where, i.e.,
     * date for the join are included in the resulting table.
     *
     * Note, when we traverse through the join->join, then all of the joins must be in the select
     * list unless the done after the a standard join from select.field to join.field.  We're talking
     * about reference girth, not semantics
     *
     * @return true if we should include this result set row into this queries class of objects.
     */
    public boolean isInSelect()
    {
      return(_includeInSelect);
    }

    /**
     * Return the criteria that defines this join.  Not null.
     * @return the criteria
     */
    public Criteria getCriteria()
    {
      return _criteria;
    }

    private String createSql()
    {
        return( _joinType.createSql( _joinedMap.getTableName(), _joinedAlias, _criteria.generateSql() ) );
    }

    @Override
    public String toString()
    {
        return( createSql() );
    }

    /**
     * The joined map's parameters are bound before the ON criteria's, matching the order in which
     * the map and the predicate appear in the join SQL.
     */
    public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
    {
        if( getJoinedMap() instanceof Bindable )
        {
            ((Bindable)getJoinedMap()).bind( stmt, index );
        }
        getCriteria().bind( stmt, index );
    }

    @Override
    public boolean equals(Object obj)
    {
      /**
       * not really interested in base objects -- just in the query for intact usage of the join mechanism
       */
      if( obj instanceof Join)
      {
        Join join = (Join)obj;
        return( Objects.equals( this._joinType, join._joinType ) &&
                Objects.equals( this._primaryMap, join._primaryMap ) &&
                Objects.equals( this._primaryAlias, join._primaryAlias ) &&
                Objects.equals( this._joinedMap, join._joinedMap ) &&
                Objects.equals( this._joinedAlias, join._joinedAlias ) &&
                Objects.equals( this._includeInSelect, join._includeInSelect ) &&
                Objects.equals( this._criteria, join._criteria ) );
      }
      else
      {
        return(false);
      }
    }

    @Override
    public int hashCode()
    {
        return( Objects.hash( _joinType, _primaryMap, _primaryAlias, _joinedMap, _joinedAlias, _includeInSelect, _criteria ) );
    }
  }
}
