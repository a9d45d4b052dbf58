package blackboard.persist.impl.external;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.util.StringUtil;

/**
 * <p>Wraps a {@code DbObjectMap} so that scripts can obtain column and table SQL, optionally
 * using a table alias, without calling overloaded methods.</p>
 *
 */
public class SqlMapWrapper {
  private DbObjectMap _map = null;
  private Object _obj = null;
  private String _tableAlias = null;
  /**
   * Records whether the columns were requested, presumably so callers can tell which maps the
   * script put into the SELECT list.
   */
  private boolean _includedInSelect = false;
  
  /**
   * Creates a wrapper for {@code DbObjectMap} objects.
   * 
   * @param map a {@code DbObjectMap} reference.
   * @param obj the object associated with this {@code DbObjectMap} reference.
   */
  public SqlMapWrapper(DbObjectMap map, Object obj) {
    _map = map;
    _obj = obj;
  }
  
  public DbObjectMap getMap() {
    return _map;
  }
  
  public Object getObject() {
    return _obj;
  }
  
  public String getTableAlias() {
    return _tableAlias;
  }
  
  public boolean wasIncludedInSelect() {
    return _includedInSelect;
  }

  /**
   * See {@link DbObjectMap#getSelectColumnListSql()} and
   * {@link DbObjectMap#getSelectColumnListSql(String)}.
   * 
   * @return the columns used in the <code>SELECT</code> statement
   */
  public String getColumns() {
    // Set before building the SQL, so the flag holds even if this map's column list is empty.
    _includedInSelect = true;
    
    if(StringUtil.notEmpty(_tableAlias)) {
      return _map.getSelectColumnListSql(_tableAlias);
    }
    
    return _map.getSelectColumnListSql();
  }

  /**
   * See {@link DbObjectMap#getSelectColumnListSql()} and
   * {@link DbObjectMap#getSelectColumnListSql(String)}.
   * 
   * @param tableAlias the name of the table as it will be referred to in the SQL statement.
   * @return the columns used in the <code>SELECT</code> statement
   */
  public String getColumns(String tableAlias) {
    // The alias is kept on the wrapper, so later getTable, getColumns and getColumnAlias calls
    // without an argument reuse it.
    _tableAlias = tableAlias;
    return getColumns();
  }
  
  /**
   * See {@link DbObjectMap#getTableName()} and
   * {@link DbObjectMap#getTableName(String)}.
   * 
   * @return The table name to be used in the statement
   */
  public String getTable() {
    if(StringUtil.notEmpty(_tableAlias)) {
      return _map.getTableName(_tableAlias);
    }
    
    return _map.getTableName();
  }

  /**
   * See {@link DbObjectMap#getTableName()} and
   * {@link DbObjectMap#getTableName(String)}.
   * 
   * @param tableAlias the name by which the table will be known in the SQL statement
   * @return The table name to be used in the statement
   */
  public String getTable(String tableAlias) {
    // Sets the same shared alias as getColumns(String); the last alias given wins for all later
    // calls.
    _tableAlias = tableAlias;
    return getTable();
  }

  /**
   * Builds an alias for the given column using the current table alias.
   * 
   * @param columnName the name of the column being aliased
   * @return the column alias
   */
  public String getColumnAlias(String columnName) {
    // The current alias is passed as is, including null when none has been set.
    return MappingUtils.buildColumnAlias(_tableAlias, columnName);
  }
}
