/*
 * Loads Form records from the "form" table. Most lookups build a SimpleSelectQuery over
 * FormDbMap.MAP, add equality conditions on mapped property names, and pass it with an optional
 * connection to the inherited loadObject or loadList. Each overload without a connection passes a
 * null Connection to its two-argument partner. Methods taking a DataType first turn it into an
 * entity key through the entity type registry and then filter on that key. The two count methods
 * instead run hand-written SQL through nested SelectQuery subclasses via _pm.runDbQuery and read
 * back the count each query recorded while processing its row.
 */
package blackboard.platform.forms.service.impl;

import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.service.FormDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * NewBaseDbLoader typed to Form supplies loadObject, loadList and the _pm persistence manager used
 * below, since none of them is declared in this class.
 */
public class FormDbLoaderImpl extends NewBaseDbLoader<Form> implements FormDbLoader
{

  public FormDbLoaderImpl()
  {
  }

  /**
   * @see FormDbLoader#loadById(Id)
   */
  public Form loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection) null);
  }

  /**
   * @see FormDbLoader#loadById(Id, Connection)
   */
  public Form loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
    // "id" is the property name registered in FormDbMap, which maps it to the pk1 column, so this
    // compares pk1 with the given Id.
    query.addWhere("id", id);

    // loadObject is used because an Id identifies at most one row.
    return loadObject(query, con);
  }
  
  public Form loadAvailableById(Id id)
      throws KeyNotFoundException, PersistenceException
    {
      return loadAvailableById(id, (Connection) null);
    }

  public Form loadAvailableById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
    {
      SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
      query.addWhere("id", id);
      // The second condition means an existing form whose system_available_ind is false is not
      // returned by this lookup, unlike loadById.
      query.addWhere("isSystemAvailable", true);
      return loadObject(query, con);
    }

  /**
   * @see FormDbLoader#loadByIntegrationKey(String)
   */
  public Form loadByIntegrationKey(String integrationKey)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByIntegrationKey(integrationKey, (Connection) null);
  }

  /**
   * @see FormDbLoader#loadByIntegrationKey(String, Connection)
   */
  public Form loadByIntegrationKey(String integrationKey, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
    // Matches the integration_key column; the result goes through loadObject, so one Form is
    // returned rather than a list.
    query.addWhere("integrationKey", integrationKey);

    return loadObject(query, con);
  }
  
  public List<Form> loadByEntityDataType(DataType entityDataType)
      throws PersistenceException
    {
      return loadByEntityDataType(entityDataType, (Connection) null);
    }

  public List<Form> loadByEntityDataType(DataType entityDataType, Connection con)
      throws PersistenceException
    {
      // The registry translates the DataType into the string stored in entity_key;
      // loadByEntityTypeKey then filters on it and orders the list by page header.
      String entityKey = EntityTypeRegistryFactory.getInstance().getKey(entityDataType);

      return loadByEntityTypeKey(entityKey, con);
    }
  
  public List<Form> loadAvailableByEntityDataType(DataType entityDataType) throws PersistenceException 
  {
    return loadAvailableByEntityDataType(entityDataType, (Connection) null);
  }

  public List<Form> loadAvailableWORestrictionsByEntityDataType(DataType entityDataType) throws PersistenceException 
  {
    return loadAvailableWORestrictionsByEntityDataType(entityDataType, (Connection) null);
  }

  public Form loadDefaultByEntityDataType(DataType entityDataType) throws PersistenceException
  {
    return loadDefaultByEntityDataType(entityDataType, (Connection) null);
  }

  public Form loadDefaultByEntityDataType(DataType entityDataType, Connection con)
      throws PersistenceException
    {
      // Combines three conditions: the entity key, system availability and the default flag, so a
      // form that is default but not available is not returned.
      SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
      String entityKey = EntityTypeRegistryFactory.getInstance().getKey(entityDataType);
      query.addWhere("entityKey", entityKey);
      query.addWhere("isSystemAvailable", true);
      query.addWhere("isDefault", true);
      return loadObject(query, con);
    }  
  
  public List<Form> loadAvailableWORestrictionsByEntityDataType(DataType entityDataType, Connection con)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
    String entityKey = EntityTypeRegistryFactory.getInstance().getKey(entityDataType);
    query.addWhere("entityKey", entityKey);
    query.addWhere("isSystemAvailable", true);
    // Requiring unitRestricted false excludes forms whose unit_restricted_ind is set, on top of
    // the entity key and availability filters.
    query.addWhere("unitRestricted", false);

    return loadList(query, con);
  }
  
  public List<Form> loadAvailableByEntityDataType(DataType entityDataType, Connection con)
    throws PersistenceException
  {
    String entityKey = EntityTypeRegistryFactory.getInstance().getKey(entityDataType);

    // Delegates to the key-based variant, which unlike loadByEntityTypeKey adds no ordering.
    return loadAvailableByEntityTypeKey(entityKey, con);
  }

  /**
   * Get a list of Forms by EntityTypeKey.
   * 
   * @param entityDataTypeKey
   * @return List of Form
   * @throws PersistenceException
   */
  public List<Form> loadByEntityTypeKey(String entityDataTypeKey)
    throws PersistenceException
  {
    return loadByEntityTypeKey(entityDataTypeKey, (Connection) null);
  }

  /**
   * Return a list of forms ordered by page header
   * 
   * @param entityTypeKey
   *          the forms entity type key
   * @return a list of forms ordered by page header
   * @throws PersistenceException
   */
  public List<Form> loadByEntityTypeKey(String entityTypeKey, Connection con)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
    query.addWhere("entityKey", entityTypeKey);
    // Sorting uses the pageHeader property, which FormDbMap maps to the page_header column.
    query.addOrderBy("pageHeader");

    return loadList(query, con);
  }
  
  /**
   * Get a list of Forms by EntityDataTypeKey.
   * 
   * @param entityDataTypeKey
   * @return List of Form
   * @throws PersistenceException
   */
  public List<Form> loadAvailableByEntityTypeKey(String entityDataTypeKey)
    throws PersistenceException
  {
    return loadAvailableByEntityTypeKey(entityDataTypeKey, (Connection) null);
  }

  /**
   * Return a list of system available forms
   * 
   * @param entityTypeKey
   *          the forms entity type key
   * @return a list of system available forms
   * @throws PersistenceException
   */
  public List<Form> loadAvailableByEntityTypeKey(String entityTypeKey, Connection con)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FormDbMap.MAP);
    query.addWhere("entityKey", entityTypeKey);
    // No order is added here, so the list comes back in whatever order the database returns rows.
    query.addWhere("isSystemAvailable", true);
    
    return loadList(query, con);
  }
  
  public int loadCountByIntegrationKey(String integrationKey, String entityTypeKey) throws PersistenceException
  {
    return loadCountByIntegrationKey(integrationKey, entityTypeKey, (Connection) null);
  }
  
  public int loadCountByIntegrationKey(String integrationKey, String entityTypeKey, Connection con)
      throws PersistenceException
  {
    // The query stores its count while processing the result row; getCount is only meaningful
    // after runDbQuery has returned.
    LoadCountByIntegrationKeyQuery query = new LoadCountByIntegrationKeyQuery(integrationKey, entityTypeKey);
    _pm.runDbQuery(query, con);
    return query.getCount();
  }
  
  public int loadCountByTitle(String title, String entityTypeKey) throws PersistenceException
  {
    return loadCountByTitle(title, entityTypeKey, (Connection) null);
  }

  public int loadCountByTitle(String title, String entityTypeKey, Connection con)
      throws PersistenceException
  {
    LoadCountByTitleQuery query = new LoadCountByTitleQuery(title, entityTypeKey);
    _pm.runDbQuery(query, con);
    return query.getCount();
  }

  /**
   * Counts form rows sharing an integration key within one entity key; _count holds the last value
   * read from the result.
   */
  private static class LoadCountByIntegrationKeyQuery extends SelectQuery
  {
    String _integrationKey;
    String _entityKey;
    int _count;
    
    private LoadCountByIntegrationKeyQuery(String integrationKey, String entityKey)
    {
      super();
      _integrationKey = integrationKey;
      _entityKey = entityKey;
      // Starts at -1 so that getCount returns -1 if no row was processed; a count query without
      // grouping normally yields exactly one row.
      _count = -1;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // count(pk1) is aliased key_count so processRow can read it by that name.
      sql.append("select count(pk1) key_count ");
      sql.append("from form ");
      // Both values are bound by position below; for example, if two forms of entity key "e" share
      // integration key "k", the count read back is 2.
      sql.append("where integration_key=? and entity_key=?");
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      stmt.setString(1, _integrationKey);
      stmt.setString(2, _entityKey);
      
      return stmt;
    }
    
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // The value is stored in _count for getCount and also handed to the base query through
      // addResult.
      _count = DbUtil.getInteger(rst, "key_count");
      addResult(_count);
    }
    
    protected int getCount()
    {
      return _count;
    }
    
  }

  /**
   * Same shape as the integration key query, but counts rows with a given title within one entity
   * key.
   */
  private static class LoadCountByTitleQuery extends SelectQuery
  {
    String _title;
    String _entityKey;
    int _count;

    private LoadCountByTitleQuery(String title, String entityKey)
    {
      super();
      _title = title;
      _entityKey = entityKey;
      _count = -1;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select count(pk1) key_count ");
      sql.append("from form ");
      // Title is compared with equality, so a count of 0 means no form of that entity key uses
      // exactly this title.
      sql.append("where title=? and entity_key=?");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      stmt.setString(1, _title);
      stmt.setString(2, _entityKey);

      return stmt;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      _count = DbUtil.getInteger(rst, "key_count");
      addResult(_count);
    }

    protected int getCount()
    {
      return _count;
    }

  }

}
