package blackboard.persist.metadata.service.impl;

import blackboard.persist.CachingLoader;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.AttributeDefinitionDbBbObjectMap;
import blackboard.persist.metadata.service.AttributeDefinitionDbLoader;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Database loader that reads through AttributeDefinitionCache before querying and stores what it
 * loads.
 */
public class AttributeDefinitionDbLoaderImpl extends NewBaseDbLoader<PropertyAttributeDefinition>
  implements AttributeDefinitionDbLoader, CachingLoader
{
  public PropertyAttributeDefinition loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public PropertyAttributeDefinition loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Cache hit skips the database and the passed connection entirely.
    PropertyAttributeDefinition definition = AttributeDefinitionCache.getInstance().getDefinitionById(id);
    if (null == definition)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(AttributeDefinitionDbBbObjectMap.MAP);
      query.addWhere("id", id);
      definition = super.loadObject(query, con);
      // A row that is not found makes loadObject throw, so nothing null reaches the cache.
      AttributeDefinitionCache.getInstance().putAttributeDefinitionInCache(definition);
    }
    return definition;
  }

  public List<PropertyAttributeDefinition> loadByDataType(DataType entityDataType) throws PersistenceException
  {
    return loadByDataType(entityDataType, null);
  }

  public List<PropertyAttributeDefinition> loadByDataType(DataType entityDataType, Connection con) throws PersistenceException
  {
    // An empty list from the database is cached too, so later calls for this type skip the query.
    List<PropertyAttributeDefinition> definitions = null;
    try
    {
      definitions = AttributeDefinitionCache.getInstance().getDefinitionsByDataType(entityDataType.getName());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error retrieving definitions from cache with key " + entityDataType, e);
    }

    // Lists from the cache and from the query are the same list given out, not copies, as far as
    // this code shows.
    if (definitions == null)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(AttributeDefinitionDbBbObjectMap.MAP);
      String dataTypeKey = EntityTypeRegistryFactory.getInstance().getKey(entityDataType);
      query.addWhere("entityDataTypeKey", dataTypeKey);
      // Ordered by label so the cached list starts in label order.
      query.addOrderBy("label");
      definitions = super.loadList(query, con);
      try
      {
        AttributeDefinitionCache.getInstance().putDefinitionsInCache(definitions, entityDataType);
      }
      catch (Exception e)
      {
        throw new PersistenceException("Unable to put definition list into cache.", e);
      }
    }
    return definitions;
  }

  public PropertyAttributeDefinition loadByAttributeNameDataType(String attributeName, DataType entityDataType) throws PersistenceException
  {
    return loadByAttributeNameDataType(attributeName, entityDataType, null);
  }

  public PropertyAttributeDefinition loadByAttributeNameDataType(String attributeName, DataType entityDataType, Connection con)
    throws PersistenceException
  {
    PropertyAttributeDefinition definition = null;
    try
    {
      // Hits only if this name was cached singly or via loadById; full-list loads do not fill this
      // lookup.
      definition = AttributeDefinitionCache.getInstance().getDefinitionByNameDataType(attributeName, entityDataType);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error retrieving definition from cache with key name " + attributeName + " and type " + entityDataType, e);
    }

    if (null == definition)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(AttributeDefinitionDbBbObjectMap.MAP);
      String dataTypeKey = EntityTypeRegistryFactory.getInstance().getKey(entityDataType);
      query.addWhere("entityDataTypeKey", dataTypeKey);
      query.addWhere("name", attributeName);
      definition = super.loadObject(query, con);
      AttributeDefinitionCache.getInstance().putAttributeDefinitionInCache(definition);
    }
    return definition;
  }

  public void refreshCache()
  {
    // Flushes every attribute definition key family at once.
    AttributeDefinitionCache.getInstance().flushAllAttributeDefinitions();
  }

  public String getCacheFileName()
  {
    return "attribute_definition.db";
  }
}
