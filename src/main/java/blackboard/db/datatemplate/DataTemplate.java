package blackboard.db.datatemplate;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data template object
 */
public class DataTemplate
{
  /**
   * Name of the table this template describes.
   */
  private final String _tableName;
  private final String _defaultsTableName;
  private final List<String> _columnNames;
  private String _singleColumnPkName;
  private final List<String> _keyColumnNames;
  private final List<String> _updateColumnNames;
  private final boolean _insertViaProc;
  private final boolean _readonly;
  private boolean _isDefaultsTable;
  /**
   * Lazily built map from column name to list index; it is reset to null whenever the column list
   * changes.
   */
  private Map<String, Integer> _columnPositionMap;

  /**
   * For constructing a new DataTemplate from an existing DataTemplate corresponding to the original table for a defaults table.
   *
   * @param dataTemplate original data template
   */
  public DataTemplate(final DataTemplate dataTemplate)
  {
    // Copies the insert and read-only flags from the source template, but passes no defaults table
    // name, so the copy allows reinserts.
    this(dataTemplate.getDefaultsTableName(), dataTemplate.getInsertViaStoredProcedure(), dataTemplate.isReadonly(), null);
    // Set after the delegated constructor, which never sets this flag itself.
    _isDefaultsTable = true;
    addKeyColumnNames(dataTemplate.getKeyColumnNames());
    addUpdateColumnNames(dataTemplate.getUpdateColumnNames());
    // Columns are set last, after the keys, and use the source template's column order with only
    // its mpk column renamed.
    setColumnNames(getDefaultsTableColumnNames(dataTemplate));
  }


  /**
   * Constructor for DataTemplate
   *
   * @param tableName           table name
   * @param insertViaProc       use store procedure for insertion?
   * @param readonly            is this table and/or table records read-only?
   */
  public DataTemplate(final String tableName, final boolean insertViaProc, final boolean readonly)
  {
    this(tableName, insertViaProc, readonly, null);
  }


  /**
   * Constructor for DataTemplate with defaults defaultsTableName
   *
   * @param tableName           table name
   * @param insertViaProc       use store procedure for insertion?
   * @param readonly            is this table and/or table records read-only?
   * @param defaultsTableName   defaults table name
   */
  public DataTemplate(final String tableName, final boolean insertViaProc, final boolean readonly, final String defaultsTableName)
  {
    _tableName = tableName;
    _columnNames = new ArrayList<String>();
    // Primary key column name used unless overrideSingleColumnPkName is called.
    _singleColumnPkName = "pk1";
    _keyColumnNames = new ArrayList<String>();
    _updateColumnNames = new ArrayList<String>();
    _columnPositionMap = null;
    _insertViaProc = insertViaProc;
    _readonly = readonly;
    _defaultsTableName = defaultsTableName;
  }

  /**
   * Construct the column names of the defaults table from the original table, replacing the original table's mpk column with the defaults
   * table's mpk column.
   *
   * @param normalTableDatatemplate original table data template
   * @return list of the defaults table columns
   */
  private List<String> getDefaultsTableColumnNames(final DataTemplate normalTableDatatemplate)
  {
    final String normalTableName = normalTableDatatemplate.getTableName();
    final String defaultsTableName = normalTableDatatemplate.getDefaultsTableName();
    List<String> newColumnNames = new ArrayList<String>();
    for (String columnName : normalTableDatatemplate.getColumnNames())
    {
      // Example: for table "foo" with defaults table "foo_def", the column "foo_mpk" becomes
      // "foo_def_mpk".
      if (StringUtil.isEqual(MpkMap.getMpkColumnName(normalTableName), columnName))
      {
        columnName = MpkMap.getMpkColumnName(defaultsTableName);
      }
      newColumnNames.add(columnName);
    }
    return newColumnNames;
  }

  /**
   * Get table name
   *
   * @return table name
   */
  public String getTableName()
  {
    return _tableName;
  }

  /**
   * Use store procedure for insertion?
   *
   * @return use store procedure for insertion?
   */
  public boolean getInsertViaStoredProcedure()
  {
    return _insertViaProc;
  }

  /**
   * Is this table and/or table records read-only?
   *
   * @return table/records read-only?
   */
  public boolean isReadonly()
  {
    return _readonly;
  }

  /**
   * Reinserts are allowed only when no defaults table name is set.
   */
  public boolean isAllowReinserts()
  {
    return (null == _defaultsTableName);
  }

  /**
   * Defaults table name
   *
   * @return defaults table name
   */
  public String getDefaultsTableName()
  {
    return _defaultsTableName;
  }

    /**
    * Is this a defaults table?
    *
    * @return true if the table associated with this data template is a defaults table
    */
  public boolean isDefaultsTable()
  {
    return _isDefaultsTable;
  }

  /**
   * Set the is defaults table flag
   *
   * @param isDefaultsTable whether this data template corresponds to a defaults table
   */
  public void setIsDefaultsTable(final boolean isDefaultsTable)
  {
    _isDefaultsTable = isDefaultsTable;
  }

  /**
   * Get column names
   *
   * @return column names
   */
  public List<String> getColumnNames()
  {
    // Returns the live list; changing it directly does not reset the cached position map.
    return _columnNames;
  }

  /**
   * Set column names
   *
   * @param columnNames column names
   */
  public void setColumnNames(final List<String> columnNames)
  {
    // Clears and refills the existing list, because the field is final.
    _columnNames.clear();
    _columnNames.addAll(columnNames);
    // Drops the cached positions so they are rebuilt from the new column order.
    _columnPositionMap = null;
  }

  /**
   * Set pk column name
   *
   * @param singleColumnPkName singleColumnPkName
   */
  public void overrideSingleColumnPkName(String singleColumnPkName)
  {
    _singleColumnPkName = singleColumnPkName;
  }

  /**
   * Get pk column name
   *
   * @return single column pk name
   */
  public String getSingleColumnPkName()
  {
    return _singleColumnPkName;
  }

  /**
   * Add key column names
   *
   * @param keyColumnNames key column names
   */
  public void addKeyColumnNames(final List<String> keyColumnNames)
  {
    // Appends keys; duplicates are kept and nothing is ever removed.
    _keyColumnNames.addAll(keyColumnNames);
  }

  /**
   * Get key column names
   *
   * @return list of key column names
   */
  public List<String> getKeyColumnNames()
  {
    return _keyColumnNames;
  }

  /**
   * Add update column names
   *
   * @param updateColumnNames update column names
   */
  public void addUpdateColumnNames(final List<String> updateColumnNames)
  {
    _updateColumnNames.addAll(updateColumnNames);
  }

  /**
   * Get update column names
   *
   * @return list of update column names
   */
  public List<String> getUpdateColumnNames()
  {
    return _updateColumnNames;
  }

  /**
   * Get column position map
   *
   * @return column position map
   */
  private Map<String, Integer> getColumnPositionMap()
  {
    if (null == _columnPositionMap)
    {
      _columnPositionMap = new HashMap<String, Integer>();
      int i = 0;
      for (String columnName : _columnNames)
      {
        // If a column name occurs twice, its later index wins.
        _columnPositionMap.put(columnName, i++);
      }
    }

    return _columnPositionMap;
  }

  /**
   * Get column position
   *
   * @param columnName column name
   * @return column position, or -1 if the column is unknown
   */
  public int getColumnPosition(String columnName)
  {
    // The lookup name is lowercased, so it matches only column names that were stored in
    // lowercase.
    final Integer position = getColumnPositionMap().get(columnName.toLowerCase());
    if (null != position)
    {
      return position.intValue();
    }
    else
    {
      return -1;
    }
  }
}
