package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapDelegate;
import blackboard.persist.impl.mapping.JoinColumnMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Foundation for SelectQuery implementations leveraging the {@link JoinColumnMapping}
 */
public class JoinColumnOptimizedSimpleSelectQuery extends SimpleSelectQuery
{
  /**
   * Alias of this query's own table; it is captured before prepareStatement temporarily widens
   * _strTableAlias with join SQL, so column lists and where columns keep the plain alias.
   */
  private String _aliasMaster;
  private Connection _connection;
  private DbObjectMap _fullMap;
  private int _seq;
  /**
   * Built once on first lookup from _indexesBuilder; results put after that point are never
   * visible through getIndexedResult.
   */
  private Map<String, Object> _indexes;
  private ImmutableMap.Builder<String, Object> _indexesBuilder = new ImmutableMap.Builder<>();

  protected String _myIndex;

  public JoinColumnOptimizedSimpleSelectQuery(DbObjectMap map)
  {
    this(map, 0);
  }

  private JoinColumnOptimizedSimpleSelectQuery(DbObjectMap map, int seq)
  {
    super(map, "m" + seq);

    // Wraps the mapping so the select list also carries the parent keys and join source columns
    // that nested subqueries read back from each row.
    _map = new DbObjectMapDelegate(_map)
    {
      @Override
      public String getSelectColumnListSql(final String tableAlias, BbDatabase database)
      {
        // The default columns are aliased with _aliasMaster rather than the alias passed in,
        // because the passed alias may include the injected join SQL.
        List<String> columns = new LinkedList<String>();

        // request all of the default columns from our parent to map to this object
        // ensure that we alias with the parent table alias for our join
        columns.add(super.getSelectColumnListSql(_aliasMaster, database));

        // request the additional fields from our parent entities (containing other nested joinColumns)
        String joinParentColumns = getJoinEntitySelectFieldsSql(database);
        if(!StringUtil.isEmpty(joinParentColumns))
        {
          columns.add(joinParentColumns);
        }

        // add the columns of all join column mappings to the query
        map.getMappingList().stream().filter(p -> p instanceof JoinColumnMapping).forEach(p ->
        {
          for(String c : p.getColumns())
          {
            columns.add(String.format("%s.%s %s", _aliasMaster, c, MappingUtils.buildColumnAlias(_aliasMaster, c)));
          }
        });

        return StringUtil.join(columns, ", ");
      }
    };

    _seq = seq;
    _fullMap = map;
    _aliasMaster = _strTableAlias;
  }

  /**
   * Build SQL join to link this entity to its parent (this is recursive when the parent is a sub class)
   *
   * @return sql containing joins to self
   */
  protected String getJoinEntitySql()
  {
    return "";
  }

  /**
   * Get additional column selects to request from each parent query to ensure all nested mappings (parent mappings)
   * are mapped correctly
   */
  protected String getJoinEntitySelectFieldsSql(BbDatabase database)
  {
    return "";
  }

  /**
   * Lookups are only valid after all rows are processed, since the first call freezes the index
   * map.
   */
  protected Object getIndexedResult(String index)
  {
    // lazy init the actual map
    if(_indexes == null)
    {
      // ImmutableMap.Builder rejects duplicate keys at build time, so two results under one index
      // make this throw.
      _indexes = _indexesBuilder.build();
    }
    return _indexes.get(index);
  }

  protected void putIndexedResult(String index, Object result)
  {
    _indexesBuilder.put(index, result);
  }

  @Override
  protected void processRow(ResultSet rst) throws SQLException, PersistenceException
  {
    // Keys the result by this row's pk1 as text, e.g. pk1 42 gives index "42"; addResult then
    // stores the object under it.
    _myIndex = rst.getLong(
        MappingUtils.buildColumnAlias("m" + _seq, "pk1")) + "";

    super.processRow(rst);
  }

  @Override
  protected void addResult(Object result)
  {
    // record indexed result for use by subquery we are building
    putIndexedResult(_myIndex, result);

    super.addResult(result);
  }

  /**
   * Remap all entities into their nested properties if a parent is found
   */
  protected void optimize() throws PersistenceException
  {
    // keep references to this query for use inside the anonymous subquery
    JoinColumnOptimizedSimpleSelectQuery parentQuery = this;
    // Captured as a local so the anonymous subquery joins against this level's table alias, not
    // its own.
    String parentAlias = parentQuery._aliasMaster;

    for(Mapping p : _fullMap.getMappingList())
    {
      if(!(p instanceof JoinColumnMapping))
      {
        continue;
      }

      // prevent execution before the data is available
      final Supplier<Integer> supplier = Suppliers.memoize(() -> {
        final JoinColumnMapping jmapping = (JoinColumnMapping) p;

        final DbObjectMap jmap = jmapping.getDbObjectMap();
        final boolean hasNestedJoinColumns = jmapping.hasNestedJoinColumns();

        // wrap the subquery for this map in a join column optimized select query
        final JoinColumnOptimizedSimpleSelectQuery subQuery =
                new JoinColumnOptimizedSimpleSelectQuery(jmap, _seq + 1)
                {

                  // Depth of this subquery: the root is m0, its child m1, and so on; processRow
                  // reads pk1 of every level up to this one.
                  private int _mySeq = _seq + 1;
                  private String _parentIndex;
                  private String _childrenIndex;

                  @Override
                  protected String getJoinEntitySql()
                  {
                    List joins = new LinkedList();

                    // precondition alias is already using parent alias <sql statement> <parent alias>
                    String childAlias = _strTableAlias;

                    String[] sourceColumns = jmapping.getColumns();
                    String[] targetColumns = jmapping.getTargetColumns();

                    // join the parent and this entity
                    // parentAlias.parentProperty = childAlias.childProperty
                    for(int i = 0; i < sourceColumns.length; i++)
                    {
                      joins.add(String.format("%s.%s = %s.%s", parentAlias, sourceColumns[i], childAlias, targetColumns[i]));
                    }

                    // join any target conditions
                    for(String targetCondition : jmapping.getTargetConditions())
                    {
                      joins.add(String.format("%s.%s", childAlias, targetCondition));
                    }

                    // Produces " INNER JOIN <parentTable> <parentAlias> ON a AND b" followed by
                    // the parent's own join, so the chain reaches the root query's table.
                    return String.format(" %s %s %s ON ", "INNER JOIN", parentQuery._map.getTableName(), parentAlias)
                            + StringUtil.join(joins, " AND ") + parentQuery.getJoinEntitySql();
                  }

                  @Override
                  protected void prepareWhereClause(StringBuilder sql)
                  {
                    // pull the conditions from the root entity
                    parentQuery.prepareWhereClause(sql);

                    // the joining conditions of each join column mapping are applied in getJoinEntitySql()
                    // as an inner join, so objects whose conditions do not match are skipped.
                  }

                  @Override
                  protected int bindParametersInWhereClause(PreparedStatement stmt, int startAt)
                          throws PersistenceException, SQLException
                  {
                    // all parameter values are maintained in the chained parent query where clause
                    return parentQuery.bindParametersInWhereClause(stmt, startAt);
                  }

                  @Override
                  protected String getJoinEntitySelectFieldsSql(BbDatabase database)
                  {
                    List columns = new LinkedList();

                    // always add the parent key so we can flatten the resultSet
                    columns.add(parentAlias + ".pk1 " + MappingUtils.buildColumnAlias(parentAlias, "pk1"));

                    // add the value mapping that this parent maps to
                    for(String sourceColumn : jmapping.getColumns())
                    {
                      columns.add(String.format("%s.%s %s", parentAlias, sourceColumn, MappingUtils.buildColumnAlias(parentAlias, sourceColumn)));
                    }

                    // add all the columns needed by our parent entities to map effectively
                    String parentFields = parentQuery.getJoinEntitySelectFieldsSql(database);
                    if(!StringUtil.isEmpty(parentFields))
                    {
                      columns.add(parentFields);
                    }

                    // Duplicates are dropped because parent columns repeat the same pk1 alias when
                    // joins nest.
                    return StringUtil.join((Collection) columns.stream().distinct().collect(Collectors.toList()), ", ");
                  }

                  @Override
                  protected void prepareOrderByClause(StringBuilder sql)
                  {
                    // keep the default order by clause
                    super.prepareOrderByClause(sql);
                  }

                  @Override
                  protected void processRow(ResultSet rst) throws SQLException, PersistenceException
                  {
                    // flatten parent values from result set into index keys concatenated with pks.
                    List path = new LinkedList();
                    // Builds the ancestor path from pk1 of m0 to m(n-1); e.g. pk1 values 7 and 12
                    // with child 30 give parent index "7-12" and child index "7-12-30".
                    for(int i = 0; i < _mySeq; i++)
                    {
                      path.add(rst.getLong(MappingUtils.buildColumnAlias("m" + i, "pk1")));
                    }
                    _parentIndex = StringUtil.join(path, "-");
                    _childrenIndex = _parentIndex + '-' + rst.getLong(MappingUtils.buildColumnAlias("m" + _mySeq, "pk1"));

                    // we do not have a simple index for this entity
                    // we will add it with an index constructed from all of our parents
                    _myIndex = "";

                    // push row processing into super class
                    super.processRow(rst);
                  }

                  @Override
                  protected void addResult(Object newInstance)
                  {
                    // skip results whose parent was not loaded
                    Object parentObject = parentQuery.getIndexedResult(_parentIndex);
                    // Rows whose parent path has no indexed object are dropped, so only children
                    // of loaded parents are attached.
                    if(parentObject == null)
                    {
                      return;
                    }

                    // add it to the existing parent's collection
                    try
                    {
                      // The target list is the JoinColumnMappingList set in optimize; adding to it
                      // directly fills the parent's collection.
                      List targetCollection = (List) parentQuery._map.getTargetValue(parentObject, jmapping.getName());
                      targetCollection.add(newInstance);
                    }
                    catch(PersistenceException e)
                    {
                      throw new PersistenceRuntimeException(e);
                    }

                    _myIndex = _childrenIndex;
                    super.addResult(newInstance);
                  }

                  @Override
                  protected void putIndexedResult(String index, Object result)
                  {
                    // do not flood the parent map with objects we are not directly managing
                    // only index objects that have nested join columns
                    if(hasNestedJoinColumns)
                    {
                      super.putIndexedResult(index, result);
                    }
                  }
                };
        // Executes on the connection captured by prepareStatement, so it must still be open when
        // the lazy list is first read.
        subQuery.init(getBbDatabase(), getContainer());

        try
        {
          subQuery.executeQuery(_connection);
        }
        catch(ConnectionNotAvailableException | PersistenceException | SQLException e)
        {
          throw new PersistenceRuntimeException(e);
        }
        return 0;
      });

      // initialize the lists with a proxy that runs the subquery lazily
      for(Object parentResult : getResults())
      {
        // Cleared before assigning the lazy list so the setter does not merge into a previous
        // value.
        parentQuery._fullMap.setTargetValue(parentResult, p.getName(), null);
        parentQuery._fullMap.setTargetValue(parentResult, p.getName(), new JoinColumnMapping.JoinColumnMappingList<>(list -> supplier.get()));
      }
    }
  }

  @Override
  protected void processResults() throws SQLException, PersistenceException
  {
    // let super process all entities.
    // ensure all sub tree joins and indexes are built by the time joins are encountered
    super.processResults();

    // load joins
    optimize();
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    // Kept for the lazy subqueries that optimize schedules after this query has run.
    _connection = con;

    // preserve the original tableAlias that is used to link this entity to its parent.
    // injecting the join sql into the from clause
    String originAlias = this._strTableAlias;
    try
    {
      // The join SQL is spliced in as part of the table alias so it lands in the FROM clause;
      // finally restores the plain alias for later use.
      _strTableAlias = _aliasMaster + " " + getJoinEntitySql();
      return super.prepareStatement(con);
    }
    finally
    {
      _strTableAlias = originAlias;
    }
  }

  @Override
  protected String buildWhereColumn(String strTableAlias, String strColumnName, Mapping mapping,
                                    BbDatabase database, boolean toLower)
  {
    // Where columns always use the plain alias, since _strTableAlias may hold the join text here.
    return super.buildWhereColumn(_aliasMaster, strColumnName, mapping, database, toLower);
  }
}
