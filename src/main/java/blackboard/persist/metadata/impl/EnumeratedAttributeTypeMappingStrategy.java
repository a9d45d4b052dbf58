/*
 * Builds the shared object map for EnumeratedAttributeType rows in the enum_attribute_type table.
 * MappingBuilder hands a ReflectionObjectMap for the class to buildMapping, which registers the
 * id, name, implementation class, value type and entity data type columns. The value type goes
 * through a JavaEnumMapping over the ValueType constants. The entity data type goes through the
 * nested DbEntityTypeMapping, which stores a DataType as the string key the EntityTypeRegistry
 * gives it and turns keys back into DataType objects when reading.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.OneColumnMapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Describes the data mapping for the EnumeratedAttributeType persistence object.
 * 
 *
 */
public class EnumeratedAttributeTypeMappingStrategy implements MappingStrategy<DbObjectMap>
{
  /**
   * The map is built during static initialization, so a failure while building it shows up when
   * this class is first loaded.
   */
  private final static DbObjectMap MAP = buildMap();
  

  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id",                EnumeratedAttributeType.DATA_TYPE, "pk1",          Mapping.Use.OUTPUT, Mapping.Use.NONE,   true));

    map.addMapping(new StringMapping("name",          "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("implementationClass",  "impl_class", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The mapping is given the full ValueType.values() array as the set of constants the
    // value_type column can hold.
    map.addMapping(new JavaEnumMapping("valueType",   "value_type", Mapping.Use.INPUT, Mapping.Use.INPUT, PropertyAttributeDefinition.ValueType.values()));
    // A DataType is not a plain column value, so this custom mapping stores it as its registry
    // key; the false argument marks the column as not a primary key.
    map.addMapping(new DbEntityTypeMapping("entityDataType", "entity_datatype", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    return map;
  }

  private final static DbObjectMap buildMap()
  {
    return MappingBuilder.buildMapping(new ReflectionObjectMap(EnumeratedAttributeType.class, "enum_attribute_type"), new EnumeratedAttributeTypeMappingStrategy());
  }
  
  public final static DbObjectMap getMap()
  {
    return MAP;
  }
  
  /**
   * Represents mapping for the DataType in the table
   */
  private final static class DbEntityTypeMapping extends OneColumnMapping
  {
    private final StringMapping _stringMapping;
    /**
     * The registry is fetched once, when the mapping is built, and this instance is used for every
     * conversion after that.
     */
    private final EntityTypeRegistry _etr;
    
    public DbEntityTypeMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
    {
      super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
      _stringMapping = new StringMapping(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
      _etr = EntityTypeRegistryFactory.getInstance();
    }

    @Override
    public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
    {
      String dataTypeKey = (String) _stringMapping.unmarshall(container, rst, strTableAlias);
      // A null key becomes a null DataType without consulting the registry; any other key is
      // resolved through getDataType.
      return dataTypeKey == null ? null : _etr.getDataType(dataTypeKey);
    }

    @Override
    public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
    {
      String dataTypeKey = (String) _stringMapping.unmarshall(container, stmt, nStartPos);
      // Same null handling as the ResultSet form, applied to a CallableStatement output position.
      return dataTypeKey == null ? null : _etr.getDataType(dataTypeKey);
    }

    @Override
    public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
    {
      String dataTypeKey;
      DataType dataType = (DataType)obj;
      // A null DataType is written as a null string; otherwise the registry's key for it is
      // written, so a type registered under key k is stored as k.
      if(dataType == null)
      {
        dataTypeKey = null;
      }
      else
      {
        dataTypeKey = _etr.getKey(dataType);
      }
      return _stringMapping.marshall(container, stmt, nStartPos, dataTypeKey);
    }

    @Override
    public void registerOutParameter(CallableStatement stmt, int nStartPos)
    {
      throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
    }

    /**
     * These two overrides give the same conversion between key string and DataType as the marshall
     * and unmarshall methods above.
     */
    @Override
    protected Object convertToObject(String value)
    {
      return _etr.getDataType(value);
    }

    @Override
    protected String convertToString(Object value)
    {
      DataType dataType = (DataType)value;
      return _etr.getKey(dataType);
    }
  }
}
