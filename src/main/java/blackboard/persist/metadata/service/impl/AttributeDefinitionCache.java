package blackboard.persist.metadata.service.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton cache of attribute definitions under three key families: by id, by data type and name,
 * and full lists per data type.
 */
public final class AttributeDefinitionCache extends SimpleCache
{
  public static final String CACHE_NAME = "attributeCache";
  static final String ATTRIBUTE_DEFINITION = "attributedefinition";
  /**
   * The datatype prefix is itself a prefix of the "all" prefix, so the two families stay distinct
   * only through the extra "all:" segment.
   */
  static final String ID_PREFIX = "attributedefinition:id:";
  static final String DATATYPE_PREFIX = "attributedefinition:datatype:";
  static final String DATATYPE_ALL_PREFIX = "attributedefinition:datatype:all:";

  private AttributeDefinitionCache()
  {
    super("attributeCache");
  }

  public static AttributeDefinitionCache getInstance()
  {
    return AttributeDefinitionCache.Singleton.INSTANCE.getAttributeDefinitionCache();
  }

  public static final String getCacheListenerName()
  {
    return AttributeDefinitionCache.class.getName();
  }

  /**
   * A null data type gives the bare token, which refreshDefinitionsByToken treats as flush-all;
   * "User" gives "attributedefinition:User".
   */
  public static final String generateCacheToken(String dataType)
  {
    return "attributedefinition" + (null == dataType ? "" : ":" + dataType);
  }

  public PropertyAttributeDefinition getDefinitionById(Id id)
  {
    // Reads use toExternalString while writes use getExternalString; both must produce the same
    // text for hits.
    String key = ID_PREFIX + id.toExternalString();

    return (PropertyAttributeDefinition)getCache().get(CACHE_NAME, key);
  }

  public PropertyAttributeDefinition getDefinitionByNameDataType(String name, DataType dataType)
    throws Exception
  {
    // This per-type name map is filled one definition at a time and may hold only some of the
    // type's definitions.
    Map<String,PropertyAttributeDefinition> map = (Map)getCache().get(CACHE_NAME, "attributedefinition:datatype:" + dataType.getName());

    if (null == map)
    {
      return null;
    }

    return map.get(name);
  }

  public List<PropertyAttributeDefinition> getDefinitionsByDataType(String dataType) throws Exception
  {
    // A null result means the full list for this type was never cached, not that it is empty; an
    // empty map gives an empty list.
    Map<String,PropertyAttributeDefinition> map = (Map)getCache().get(CACHE_NAME, "attributedefinition:datatype:all:" + dataType);
    if (null == map)
    {
      return null;
    }

    return mapToList(map);
  }

  /**
   * Caching failures are logged and swallowed so a load still returns its definition.
   */
  public void putAttributeDefinitionInCache(PropertyAttributeDefinition definition)
  {
    CacheEh cache = getCache();
    String cacheDataTypeKey = "attributedefinition:datatype:" + definition.getEntityDataType().getName();
    try
    {
      String key = ID_PREFIX + ((BasePropertyDefinition)definition).getId().getExternalString();
      cache.put(CACHE_NAME, key, definition);

      // Read-modify-write of the shared map without locking; concurrent puts for the same type can
      // drop entries.
      Map<String,PropertyAttributeDefinition> dataTypeMap = (Map)cache.get(CACHE_NAME, cacheDataTypeKey);
      if (null == dataTypeMap)
        dataTypeMap = new HashMap();

      dataTypeMap.put(definition.getName(), definition);

      cache.put(CACHE_NAME, cacheDataTypeKey, dataTypeMap);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error putting attribute definition in cache", e);
    }
  }

  public void putDefinitionsInCache(List<PropertyAttributeDefinition> definitions, DataType dataType) throws Exception
  {
    // Names must be unique per list; a duplicate name keeps only the later definition.
    Map<String,PropertyAttributeDefinition> map = listToMap(definitions);
    getCache().put(CACHE_NAME, DATATYPE_ALL_PREFIX + dataType.getName(), map);
  }

  /**
   * Flushes both per-type families; id entries stay until a full flush.
   */
  public void flushAttributeDefinitionsByDataType(String dataType) throws Exception
  {
    getCache().flush(CACHE_NAME, DATATYPE_PREFIX + dataType);
    getCache().flush(CACHE_NAME, DATATYPE_ALL_PREFIX + dataType);
  }

  public void flushAllAttributeDefinitions()
  {
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Produces the same text as generateCacheToken.
   */
  public String getToken(String dataType)
  {
    return ATTRIBUTE_DEFINITION + (null == dataType ? "" : new StringBuilder().append(":").append(dataType).toString());
  }

  public void refreshDefinitionsByToken(String token) throws PersistenceException
  {
    try
    {
      if (token.equals(ATTRIBUTE_DEFINITION))
      {
        flushAllAttributeDefinitions();
      }
      else if (token.startsWith(ATTRIBUTE_DEFINITION + ":"))
      {
        // Skips the prefix and its colon, so "attributedefinition:User" flushes type "User".
        int posColon = ATTRIBUTE_DEFINITION.length() + 1;
        String className = token.substring(posColon);
        flushAttributeDefinitionsByDataType(className);
      }
      else
      {
        // This exception is caught below and rewrapped with the generic refresh message.
        throw new PersistenceException("Refresh called for unhandled token type: " + token);
      }
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error refreshing definitions by token: " + token, e);
    }
  }

  private Map<String, PropertyAttributeDefinition> listToMap(List<PropertyAttributeDefinition> defList)
  {
    Map defMap = new HashMap(defList.size());

    Iterator i = defList.iterator();
    while (i.hasNext())
    {
      PropertyAttributeDefinition def = (PropertyAttributeDefinition)i.next();
      defMap.put(def.getName(), def);
    }
    return defMap;
  }

  /**
   * Order follows the hash map, not the label order the list was loaded in.
   */
  private List<PropertyAttributeDefinition> mapToList(Map<String, PropertyAttributeDefinition> map)
  {
    List<PropertyAttributeDefinition> attrDefList = new ArrayList(map.size());

    Iterator i = map.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry entry = (Map.Entry)i.next();
      PropertyAttributeDefinition def = (PropertyAttributeDefinition)entry.getValue();
      attrDefList.add(def);
    }
    return attrDefList;
  }

  /**
   * Enum holder gives lazy, thread-safe creation of the single cache instance.
   */
  static enum Singleton
  {
    INSTANCE;

    private final AttributeDefinitionCache cache = new AttributeDefinitionCache();

    Singleton getInstance()
    {
      return INSTANCE;
    }

    private AttributeDefinitionCache getAttributeDefinitionCache()
    {
      return this.cache;
    }
  }
}
