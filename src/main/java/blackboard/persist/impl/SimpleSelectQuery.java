package blackboard.persist.impl;

import blackboard.base.BbEnum;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.db.MaxResultLimitedSql;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.query.BindIndex;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Represents a simple SELECT query. It takes a map via the constructor, and allows simple
 * fields-to-values WHERE and ORDER BY constraints. All WHERE clauses are tied by BOOLEAN AND.
 *
 */
public class SimpleSelectQuery extends UnmarshallSelectQuery
{
  /**
   * Instantiate query.
   *
   * @param map
   *          DbObjectMap that handles the class you're querying
   */
  public SimpleSelectQuery(final DbObjectMap map)
  {
    this(map, (String)null);
  }

  /**
   * Instantiate query.
   *
   * @param map
   *          DbObjectMap that handles the class you're querying
   * @param strTableAlias
   *          alias you wish to use on the table name.
   */
  public SimpleSelectQuery(final DbObjectMap map, final String strTableAlias)
  {
    _map = map;
    // A null alias is stored as the empty string, so later code can call length() on it and test
    // for "no alias" that way.
    _strTableAlias = strTableAlias == null ? "" : strTableAlias;

    // The raw alias argument is registered here, not the normalised field, so a null alias reaches
    // the mapping context as null.
    getQuerySupport().getDbMappingQueryContext().registerMap(strTableAlias, map);
  }

  /**
   * Instantiate query.
   *
   * @param map
   * @param crh
   */
  public SimpleSelectQuery(final DbObjectMap map, final CustomResultHandler crh)
  {
    this(map);

    setCustomResultHandler(crh);
  }

  @Override
  @SuppressFBWarnings(value = "EQ_GETCLASS_AND_CLASS_CONSTANT", justification = "We need to check class identity, rather than instanceof to prevent unsafe child classes from using this logic")
  public boolean equals(final Object obj)
  {
    // Only an exact SimpleSelectQuery compares equal; a subclass instance never equals one, even
    // with identical state.
    if((obj == null) || (obj.getClass() != SimpleSelectQuery.class))
    {
      return false;
    }

    final SimpleSelectQuery query = (SimpleSelectQuery)obj;
    // Equality covers every clause list, the bind list and the row limit, so two queries are equal
    // only if they would build and bind the same statement.
    return Objects.equals(getQuerySupport(), query.getQuerySupport())
        && Objects.equals(_map, query._map)
        && Objects.equals(_strTableAlias, query._strTableAlias)
        && Objects.equals(_whereList, query._whereList)
        && Objects.equals(_orderByList, query._orderByList)
        && Objects.equals(_bindMap, query._bindMap)
        && Objects.equals(_maxRows, query._maxRows);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(getQuerySupport().hashCode(), _map, _strTableAlias, _whereList, _orderByList, _bindMap, _maxRows);
  }

  /**
   * Only this exact class has a unique identity; subclasses do not.
   */
  @Override
  public boolean hasUniqueIdentity()
  {
    // Kept in step with equals: subclasses fail the exact-class test there, so they must not claim
    // an identity here either.
    return getClass() == SimpleSelectQuery.class;
  }

  /**
   * Adds WHERE field equals value clause
   *
   * @param strName
   *          field name to match
   * @param obj
   *          value to compare to
   */
  public void addWhere(final String strName, final Object obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_EQUALS));
  }

  /**
   * Adds WHERE field equals value clause that is case sensitive.
   *
   * @param strName
   *          field name to match
   * @param obj
   *          value to compare to
   */
  public void addCaseSensitiveWhere(final String strName, final String obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_EQUALS_CASE_SENSITIVE));
  }

  /**
   * Adds WHERE field equals value clause in a case insensitive fashion
   *
   * @param strName
   *          field name to match
   * @param obj
   *          value to compare to
   */
  public void addCaseInsensitiveWhere(final String strName, final String obj)
  {
    // The value is lowercased when added and again when bound; a null value throws here, before
    // anything reaches the list.
    _whereList.add(new Where(strName, obj.toLowerCase(), WHERE_EQUALS_CI));
  }

  /**
   * Adds WHERE field string-matches-like value clause
   *
   * @param strName
   *          field name to match
   * @param obj
   *          value to compare to
   */
  public void addLikeWhere(final String strName, final Object obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_LIKE));
  }

  /**
   * Adds WHERE field string-matches-like value clause. If there are multiple fields, then the where clause for the
   * fields are in an OR block i.&nbsp;e ( WHERE [field] like [value] OR [field2] like [value2] OR ...). All other Where
   * clauses are in an AND block.
   *
   * @param strNames
   *          field names to match
   * @param obj
   *          value to compare to
   */
  public void addLikeWhere(final String[] strNames, final Object obj)
  {
    _whereList.add(new Where(strNames, obj, WHERE_LIKE));
  }

  /**
   * Adds WHERE field string-matches-like value clause in a case insensitive fashion
   *
   * @param strName
   *          field name to match
   * @param obj
   *          value to compare to
   */
  public void addCaseInsensitiveLikeWhere(final String strName, final String obj)
  {
    _whereList.add(new Where(strName, obj.toLowerCase(), WHERE_LIKE_CI));
  }

  /**
   * Adds WHERE field string-matches-like value clause in a case insensitive fashion. If there are multiple fields, then
   * the where clause for the fields are in an OR block i.&nbsp;e ( WHERE [field] like [value] OR [field2] like [value2]
   * OR ...). All other Where clauses are in an AND block.
   *
   * @param strNames
   *          field name to match
   * @param obj
   *          value to compare to
   */
  public void addCaseInsensitiveLikeWhere(final String[] strNames, final String obj)
  {
    _whereList.add(new Where(strNames, obj.toLowerCase(), WHERE_LIKE_CI));
  }

  /**
   * Adds WHERE field IS NULL clause
   *
   * @param strName
   *          field name
   */
  public void addNullWhere(final String strName)
  {
    _whereList.add(new Where(strName, null, WHERE_NULL));
  }

  /**
   * Adds WHERE field IS NOT NULL clause
   *
   * @param strName
   *          field name
   */
  public void addNotNullWhere(final String strName)
  {
    _whereList.add(new Where(strName, null, WHERE_NOT_NULL));
  }

  /**
   * Adds WHERE field not equals value clause
   *
   * @param strName
   *          field name
   * @param obj
   *          value to compare to
   */
  public void addNotEqualsWhere(final String strName, final String obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_NOT_EQUALS));
  }

  /**
   * Adds WHERE field not equals value clause
   *
   * @param strName
   *          field name
   * @param obj
   *          value to compare to
   */
  public void addNotEqualsWhere(final String strName, final BbEnum obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_NOT_EQUALS));
  }

  /**
   * Adds WHERE field is on or before the given date clause
   *
   * @param strStartDateColName
   *          the database column name of the start date.
   * @param cDate
   *          calendar to compare to
   */
  public void addDateBeforeWhere(final String strStartDateColName, final Calendar cDate)
  {
    _whereList.add(new Where(strStartDateColName, cDate, WHERE_DATE_BEFORE));
  }

  /**
   * Adds WHERE field is on or after the given date clause; nothing is added for a null date
   *
   * @param strEndDateColName
   *          the database column name of the end date
   * @param cDate
   *          calendar or null since end date may be omitted.
   */
  public void addDateAfterWhere(final String strEndDateColName, final Calendar cDate)
  {
    // A null end date adds no clause, so the query is then left open-ended on that column.
    if(cDate != null)
    {
      _whereList.add(new Where(strEndDateColName, cDate, WHERE_DATE_AFTER));
    }
  }

  /**
   * Adds ORDER BY clause
   *
   * @param strName
   *          field name to order by
   * @param bAscending
   *          true if ascending, false if descending
   */
  public void addOrderBy(final String strName, final boolean bAscending, final Boolean bNullsLast)
  {
    _orderByList.add(new OrderBy(strName, bAscending, bNullsLast));
  }

  /**
   * Adds ORDER BY clause without a NULL ordering preference.
   *
   * @param strName
   *          field name to order by
   * @param bAscending
   *          true if ascending, false if descending
   */
  public void addOrderBy(final String strName, final boolean bAscending)
  {
    _orderByList.add(new OrderBy(strName, bAscending));
  }

  /**
   * Adds ORDER BY clause for ASCENDING sort
   *
   * @param strName
   *          field name to order by
   */
  public void addOrderBy(final String strName)
  {
    _orderByList.add(new OrderBy(strName, true));
  }

  /**
   * These codes select the operator in prepareWhereClause and the binding in
   * bindParametersInWhereClause; both methods must stay in step for each code.
   */
  protected static final int WHERE_EQUALS = 1;
  protected static final int WHERE_LIKE = 2;
  protected static final int WHERE_NULL = 3;
  protected static final int WHERE_NOT_NULL = 4;
  protected static final int WHERE_DATE_BEFORE = 5;
  protected static final int WHERE_DATE_AFTER = 6;
  protected static final int WHERE_EQUALS_CI = 7;
  protected static final int WHERE_LIKE_CI = 8;
  protected static final int WHERE_NOT_EQUALS = 9;
  protected static final int WHERE_EQUALS_CASE_SENSITIVE = 10;

  protected DbObjectMap _map;
  protected String _strTableAlias = "";
  protected List<Where> _whereList = new ArrayList<Where>();
  protected List<OrderBy> _orderByList = new ArrayList<OrderBy>();
  protected List<BindKey> _bindMap = new ArrayList<BindKey>();

  /**
   * Any value of zero or less means no row limit; only positive values limit the SQL and set max
   * rows on the statement.
   */
  protected int _maxRows = -1;

  /**
   * @param max
   */
  public void setMaxRows(final int max)
  {
    _maxRows = max;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller(_map, _strTableAlias);
  }

  protected void prepareWhereClause(final StringBuilder sql)
  {
    // Explicit where clauses take precedence: query-support criteria are used only when no
    // addWhere-style clause was added.
    if(_whereList.size() > 0)
    {
      sql.append(" WHERE ");
      for(int i = 0; i < _whereList.size(); i++)
      {
        if(i > 0)
        {
          sql.append(" AND ");
        }

        final Where where = _whereList.get(i);
        // Each clause is wrapped in parentheses so the OR between its field names does not escape
        // the AND that joins the clauses.
        sql.append(" ( ");

        for(int h = 0; h < where._strNames.length; h++)
        {
          final Mapping mapping;
          mapping = _map.getMapping(where._strNames[h]);

          if(h > 0)
          {
            sql.append(" OR ");
          }

          // A mapping that spans several columns gets one comparison per column, joined with AND,
          // and each comparison with a "?" consumes one parameter.
          final String[] aColumns = mapping.getColumns();
          for(int j = 0; j < aColumns.length; j++)
          {
            if(j > 0)
            {
              sql.append(" AND ");
            }

            // Case-insensitive types wrap the column in lower(); the bound value is lowercased to
            // match.
            sql.append(buildWhereColumn(_strTableAlias, aColumns[j], mapping, _bbDatabase, where._type == WHERE_EQUALS_CI || where._type == WHERE_LIKE_CI));
            if(where._type == WHERE_EQUALS)
            {
              sql.append(" = ?");
            }
            else if(where._type == WHERE_EQUALS_CASE_SENSITIVE)
            {
              sql.append(" = ?");

              final DbTypeProperties props = _bbDatabase.getType().getProperties();

              // The collation clause is added only on databases that do not compare
              // case-sensitively already.
              if(!props.isCaseSensitive())
              {
                sql.append(" " + props.getCaseSensitiveCollation() + " ");
              }
            }
            else if(where._type == WHERE_EQUALS_CI)
            {
              sql.append(" = ?");
            }
            else if(where._type == WHERE_NOT_EQUALS)
            {
              sql.append(" <> ?");
            }
            else if(where._type == WHERE_NULL)
            {
              sql.append(" IS NULL");
            }
            else if(where._type == WHERE_NOT_NULL)
            {
              sql.append(" IS NOT NULL");
            }
            else if(where._type == WHERE_LIKE)
            {
              sql.append(" LIKE ?");
            }
            else if(where._type == WHERE_LIKE_CI)
            {
              // "!" is the LIKE escape character; the bound value has its "!" and "_" escaped to
              // match this.
              sql.append(" LIKE ? ESCAPE '!' ");
            }
            else if(where._type == WHERE_DATE_BEFORE)
            {
              sql.append(" <=  ?");
            }
            else
            {
              // Any type not matched above, in practice WHERE_DATE_AFTER, falls through to this
              // greater-or-equal comparison.
              sql.append(" >=  ?");
            }
          }
        }

        sql.append(" ) ");
      }
    }
    else if(getQuerySupport().containsCriteria())
    {
      sql.append(" WHERE ");
      sql.append(getQuerySupport().getCriteria().generateSql());
    }
  }

  /**
   * Sets up the WHERE clause "?"'s on the specified starting SQL statement parameter position.
   *
   * @param stmt
   *          statement to parametrize
   * @param startAt
   *          start parameter index (1-indexed)
   * @return number of parameters populated
   * @throws SQLException
   */
  protected int bindParametersInWhereClause(final PreparedStatement stmt, final int startAt) throws SQLException, PersistenceException
  {
    // Parameters are bound in the same clause and field order that prepareWhereClause emitted the
    // "?" markers in.
    int nStartPos = startAt;
    if(_whereList.size() > 0)
    {
      for(final Where where : _whereList)
      {
        for(String name: where._strNames)
        {
          final Mapping mapping = _map.getMapping(name);
          // Each marshall call returns the number of positions it filled, which may be more than
          // one for multi-column mappings.
          if((where._type == WHERE_EQUALS) || (where._type == WHERE_EQUALS_CASE_SENSITIVE) || (where._type == WHERE_LIKE) || (where._type == WHERE_NOT_EQUALS))
          {
            nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
          }
          else if(where._type == WHERE_EQUALS_CI)
          {
            nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, ((String)where._obj).toLowerCase());
          }
          else if(where._type == WHERE_LIKE_CI)
          {
            String tmp = ((String)where._obj).toLowerCase();
            // Escaping "!" first keeps the escapes added for "_" from being doubled; "a_b!"
            // becomes "a!_b!!". "%" is left unescaped, so it still matches as a wildcard.
            tmp = StringUtil.replace(tmp, "!", "!!");
            tmp = StringUtil.replace(tmp, "_", "!_");
            nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, tmp);
          }
          else if((where._type == WHERE_DATE_BEFORE) || (where._type == WHERE_DATE_AFTER))
          {
            // Date clauses always fill exactly one position, whatever the mapping.
            DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
            nStartPos++;
          }
        }
      }
    }
    else if(getQuerySupport().containsCriteria())
    {
      final BindIndex bindIndex = new BindIndex(nStartPos);
      getQuerySupport().bind(stmt, bindIndex);

      nStartPos = bindIndex.getIndex();
    }

    // Returns how many positions were filled; for example, starting at 3 and ending at 6 means
    // three parameters.
    return nStartPos - startAt;
  }

  protected void prepareOrderByClause(final StringBuilder sql)
  {
    if(_orderByList.size() > 0)
    {
      sql.append(" ORDER BY ");
      for(int i = 0; i < _orderByList.size(); i++)
      {
        if(i > 0)
        {
          sql.append(", ");
        }

        final OrderBy orderBy = _orderByList.get(i);
        // A mapping with several columns adds one ORDER BY term per column, in the mapping's
        // column order.
        final Mapping mapping = _map.getMapping(orderBy._strName);
        final String[] aColumns = mapping.getColumns();

        for(int j = 0; j < aColumns.length; j++)
        {
          if(j > 0)
          {
            sql.append(", ");
          }

          sql.append(buildOrderByForColumn(orderBy, aColumns[j], mapping));
        }
      }
    }
    else if(getQuerySupport().containsOrderBy())
    {
      sql.append(" ORDER BY ");
      sql.append(getQuerySupport().getOrderBy().generateSql());
    }
  }

  @Override
  protected Statement prepareStatement(final Connection con) throws SQLException, PersistenceException
  {
    MaxResultLimitedSql maxResultLimitedSql = null;
    final StringBuilder sql = new StringBuilder();
    sql.append("SELECT ");
    sql.append(_map.getSelectColumnListSql(_strTableAlias, _bbDatabase));
    sql.append(" FROM ");
    sql.append(_map.getTableName());
    // A space is added only when an alias exists, giving "FROM table alias" or just "FROM table".
    sql.append(_strTableAlias.length() == 0 ? "" : " ").append(_strTableAlias);

    prepareWhereClause(sql);

    // GROUP BY must precede ORDER BY in SQL.
    if(getQuerySupport().containsGroupBy())
    {
      sql.append(" GROUP BY ");
      sql.append(getQuerySupport().getGroupBy().generateSql());
    }
    prepareOrderByClause(sql);

    String sqlStr;

    if(_maxRows > 0)
    {
      final DbTypeLimit typeLimit = getBbDatabase().getType().getLimit();
      // The database type chooses how the limit appears in the SQL; the limited SQL may carry its
      // own "?" for the row count.
      maxResultLimitedSql = typeLimit.limitMaximumResults(sql.toString(), _maxRows);

      sqlStr = maxResultLimitedSql.getLimitedSql();
    }
    else
    {
      sqlStr = sql.toString();
    }

    final PreparedStatement stmt = con.prepareStatement(sqlStr);

    stmt.setEscapeProcessing(true);

    int nStartPos = 1;

    // Some databases put the limit placeholder before all others, so it takes position 1 and every
    // later bind shifts by one.
    if((_maxRows > 0) && maxResultLimitedSql.shouldBindFirst())
    {
      stmt.setInt(nStartPos, _maxRows);
      nStartPos++;
    }

    if(_maxRows > 0)
    {
      // Set max rows on the statement as well as limiting the SQL.
      stmt.setMaxRows(_maxRows);
    }

    // Function-mapping binds come before the where-clause binds, matching their position in the
    // select column list ahead of WHERE.
    for(final BindKey val: _bindMap)
    {
      final FunctionMapping bindMapping = (FunctionMapping)_map.getMapping(val._fieldKey);
      nStartPos += bindMapping.bind(val._paramName, _container, stmt, nStartPos, val._value);
    }

    // Bind where
    nStartPos += bindParametersInWhereClause(stmt, nStartPos);

    // Otherwise the limit placeholder is last and takes the next free position after the where
    // binds.
    if((_maxRows > 0) && !maxResultLimitedSql.shouldBindFirst())
    {
      stmt.setInt(nStartPos, _maxRows);
    }

    return stmt;
  }

  /**
   * Builds the ORDER BY expression for a single column, including the table alias where applicable.
   *
   * @param orderBy
   * @param columnName
   * @param mapping
   * @return
   */
  private String buildOrderByForColumn(final OrderBy orderBy, final String columnName, final Mapping mapping)
  {
    final String column = buildWhereColumn(_strTableAlias, columnName, mapping, _bbDatabase, false);
    return getBbDatabase().getType().getDML().getOrderByForColumnStatement(column, orderBy._bAscending, orderBy._bNullsLast);
  }

  /**
   * Use in where clauses, BUT WITHOUT <code>?</code>
   */
  protected String buildWhereColumn(final String strTableAlias, final String strColumnName, final Mapping mapping, final BbDatabase database, final boolean toLower)
  {
    Preconditions.checkNotNull(strTableAlias);
    Preconditions.checkNotNull(strColumnName);
    Preconditions.checkNotNull(mapping);
    Preconditions.checkNotNull(database);

    final StringBuilder str = new StringBuilder();
    if(toLower)
    {
      str.append("lower(");
    }

    // The alias prefix is applied only to table-column mappings; function mappings supply their
    // own SQL text.
    if((strTableAlias.length() > 0) && (mapping.getPrefix() == Mapping.Prefix.TABLE))
    {
      str.append(strTableAlias);
      str.append(".");
    }

    if(mapping.getPrefix() == Mapping.Prefix.FUNCTION)
    {
      final DbType dbType = database.getType();
      // The column name argument is ignored for function mappings; the database-specific SQL text
      // is used in its place.
      str.append(((FunctionMapping)mapping).getSqlText(dbType));
    }
    else
    {
      str.append(strColumnName);
    }

    if(toLower)
    {
      str.append(")");
    }

    return str.toString();
  }

  /**
   * Binds a value to a named parameter of a function mapping.
   *
   * @param fieldKey
   *          mapping name to bind
   * @param paramName
   *          bind parameter name
   * @param obj
   *          value to bind
   */
  public void bind(final String fieldKey, final String paramName, final Object obj)
  {
    _bindMap.add(new BindKey(fieldKey, paramName, obj));
  }

  /**
   * Inner class for ORDER BY fields
   */
  protected static final class OrderBy
  {
    public final String _strName;
    public final boolean _bAscending;
    public final Boolean _bNullsLast;

    protected OrderBy(final String strName, final boolean bAscending)
    {
      this(strName, bAscending, null);
    }

    protected OrderBy(final String strName, final boolean bAscending, final Boolean bNullsLast)
    {
      _strName = strName;
      _bAscending = bAscending;
      _bNullsLast = bNullsLast;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if(obj instanceof OrderBy)
      {
        final OrderBy orderBy = (OrderBy)obj;
        return Objects.equals(_strName, orderBy._strName)
            && Objects.equals(_bAscending, orderBy._bAscending)
            && Objects.equals(_bNullsLast, orderBy._bNullsLast);
      }
      else
      {
        return false;
      }
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(_strName, _bAscending, _bNullsLast);
    }
  }

  /**
   * Inner class for WHERE fields.
   */
  protected static final class Where
  {
    public final String _strName;
    protected final String[] _strNames;
    public final Object _obj;
    public final int _type;

    protected Where(final String strName, final Object obj, final int type)
    {
      _strNames = new String[1];
      _strNames[0] = strName;
      _strName = strName;

      _obj = obj;
      _type = type;
    }

    protected Where(final String[] strNames, final Object obj, final int type)
    {
      _strNames = strNames;
      // An empty name array throws here; the first name stands as the primary name.
      _strName = strNames[0];

      _obj = obj;
      _type = type;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if(obj instanceof Where)
      {
        final Where where = (Where)obj;
        // Values are compared through valueOfForIdentity, not directly, so the value's own equals
        // is not used.
        return Objects.equals(_strName, where._strName)
            && Arrays.equals(_strNames, where._strNames)
            && Objects.equals(SelectQuery.valueOfForIdentity(_obj), SelectQuery.valueOfForIdentity(where._obj))
            && Objects.equals(_type, where._type);
      }
      else
      {
        return false;
      }
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(_strName, Arrays.hashCode(_strNames), SelectQuery.valueOfForIdentity(_obj), _type);
    }
  }

  private static class BindKey
  {
    private final String _fieldKey;
    private final String _paramName;
    private final Object _value;

    private BindKey(final String fieldKey, final String paramName, final Object value)
    {
      _fieldKey = fieldKey;
      _paramName = paramName;
      _value = value;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if(obj instanceof BindKey)
      {
        final BindKey key = (BindKey)obj;
        return Objects.equals(_fieldKey, key._fieldKey)
            && Objects.equals(_paramName, key._paramName)
            && Objects.equals(SelectQuery.valueOfForIdentity(_value), SelectQuery.valueOfForIdentity(key._value));
      }
      else
      {
        return false;
      }
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(_fieldKey, _paramName, SelectQuery.valueOfForIdentity(_value));
    }
  }
}
