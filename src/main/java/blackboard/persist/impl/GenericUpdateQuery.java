package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.query.DbMappingBinder;
import blackboard.persist.impl.mapping.query.DbMappingQuerySupport;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.QuerySupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Allows updating of multiple rows for a particular map.
 * The set method can get called as many times but can only be set on fields
 * in the primary DbObjectMap.
 */
public class GenericUpdateQuery extends ModificationQuery
{
  /**
   * Default Constructor for GenericUpdateQuery that takes a primary DbObjectMap.
   *
   * @param map The primary DbObjectMap for the query.
   */
  public GenericUpdateQuery(DbObjectMap map)
  {
    // A LinkedHashMap keeps SET columns in the order of the calls to set. getSqlQuery and bind
    // both walk that order, so the placeholders and values stay aligned.
    _setMap = new LinkedHashMap<Mapping, Object>();
    _primaryMap = map;
    getQuerySupport().getDbMappingQueryContext().registerMap(null, map);
  }

  /**
   * Allows the setting of the value for a column in the primary map.
   * This method can get called as many times as desired.
   * @param attributeName The attribute name to get set.
   * @param value         The value to be set.
   */
  @SuppressWarnings("unchecked")
  public void set(String attributeName, Object value)
  {
    Mapping theMapping = _primaryMap.getMapping(attributeName);
    if (theMapping != null)
    {
      String [] columns = theMapping.getColumns();
      // Multi-column mappings are rejected because the SET clause writes only one column per
      // mapping.
      if (columns.length > 1)
      {
        throw new IllegalStateException("Column does not exist in the mapping this query was created with");
      }

      // Calling set again for the same attribute replaces its value and keeps the column's
      // original position.
      _setMap.put(theMapping, value);
    }
    else
    {
      throw new IllegalStateException("Column does not exist in the mapping this query was created with");
    }
  }

  /**
   * Return the string representation of the query.
   * @return the string representation of the query.
   */
  public String getSqlQuery()
  {
    StringBuilder sql = new StringBuilder("UPDATE ");

    sql.append(_primaryMap.getTableName());
    sql.append(" SET ");

    Mapping theMapping;
    String[] columns;
    boolean first = true;
    java.util.Iterator iter = _setMap.keySet().iterator();
    while (iter.hasNext())
    {
      if (!first)
      {
        sql.append(", ");
      }
      first = false;

      theMapping = (Mapping)iter.next();

      // Only support 1 set per mapping for now
      columns = theMapping.getColumns();

      sql.append(columns[0]);
      sql.append("=?");
    }

    QuerySupport qs = getQuerySupport();
    // With no criteria, the UPDATE has no WHERE clause and changes every row of the table.
    if (qs.containsCriteria())
    {
      String whereClause = qs.getCriteria().generateSql();
      
      sql.append(" WHERE ");
      sql.append(whereClause);
    }

    return sql.toString();
  }

  /**
   * Bind values to the prepared statement for the DbObjectMaps included in this query.
   * @param stmt the prepared statement to append parameter values to.
   * @param index the BindIndex tracking the current parameter index.
   * @throws SQLException
   */
  public void bind(PreparedStatement stmt, BindIndex index)
    throws SQLException
  {
    Mapping theMapping;
    Object theValue;
    DbMappingBinder binder;
    Map.Entry<Mapping, Object> entry;

    java.util.Iterator iter = _setMap.entrySet().iterator();
    while (iter.hasNext())
    {
      entry = (Map.Entry<Mapping, Object>) iter.next();
      theMapping = entry.getKey();
      theValue = entry.getValue();

      binder = new DbMappingBinder(theMapping, getContainer());
      // SET values are bound first, and the same index then continues into the WHERE values. This
      // matches the order in the SQL text.
      binder.bind(stmt, index, theValue);
    }

    QuerySupport qs = getQuerySupport();
    
    if (qs.containsCriteria())
    {
      qs.bind(stmt, index);
    }
  }

  
  /**
   * @see blackboard.persist.impl.Query#prepareStatement(java.sql.Connection)
   */
  @Override
  protected Statement prepareStatement(Connection con) throws SQLException
  {
    String query = getSqlQuery();
    PreparedStatement stmt = con.prepareStatement(query);

    // bind updated values
    bind(stmt, new BindIndex());

    return stmt;
  }

 
  /**
   * Return a string representation of the query for debugging.
   * @return a string representation of the query for debugging.
   */
  @Override
  public String toString()
  {
    return getSqlQuery();
  }


  protected void setQuerySupport(DbMappingQuerySupport querySupport)
  {
    _querySupport = querySupport;
  }
  
  protected DbMappingQuerySupport getQuerySupport()
  {
    return _querySupport;
  }
  
  public Criteria getCriteria()
  {
    return getQuerySupport().getCriteria();
  }
  /**
   * Return the primary map.
   * @return The primary map.
   */
  protected DbObjectMap getPrimaryMap()
  {
    return _primaryMap;
  }

  /**
   * Set the primary map of the query.
   * @param primaryMap The primary map of the query.
   */
  protected void setPrimaryMap(DbObjectMap primaryMap)
  {
    _primaryMap = primaryMap;
  }

  protected LinkedHashMap<Mapping, Object> _setMap;
  protected DbObjectMap _primaryMap;
  private DbMappingQuerySupport _querySupport = new DbMappingQuerySupport(this);
}
