package blackboard.persist;

import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class uniquely identifies a type of Blackboard data object. A DataType has a one to one relationship with the container data objects it represents.
 * </p>
 * <p>
 * In general the constructor takes one of two forms:
 * </p>
 * <ul>
 * <code>
 * <li>public static final DataType NODE = new DataType(Node.class);</li>
 * <li>public static final DataType LOG_ENTRY_LIST = new
 * DataType("blackboard.data.log.LogEntryList");</li>
 * </code>
 * </ul>
 * <p>
 * This is MUCH more useful than a simple enum for a couple of reasons:
 * </p>
 * <ol>
 * <li>Modular data types can be folded in via plugins and still be supported</li>
 * <li>Forward development can be to some generic DataType concept without needing to know about what is available in the persistence layer</li>
 * <li>Unlike a simple ID/Object, a DataType is type safe and can be passed as a method argument</li>
 * <li>Allows for hierarchical classfication</li>
 * </ol>
 * 
 */
@PublicAPI
public class DataType implements Serializable
{
  /**
   * Defined for the Object "NULL DataType" and has several uses. Mostly it is convenient to avoid complications.
   */
  public static final DataType NULL_DATA_TYPE = new DataType((Class) null);

  /**
   * The key used for identifying this object during Java serialization.
   */
  private static final long serialVersionUID = -514787421997443911L;

  /**
   * Contains a string representation of the null data type.
   */
  private static final String STR_NULL_DATA_TYPE = "NULL_DATA_TYPE";

  /**
   * Contains a hash map of loader types.
   */
  private static final Map<DataType, String> HM_LOADER_TYPE_CACHE = Collections.synchronizedMap(new HashMap<DataType, String>());

  /**
   * Contains a hash map of persister types.
   */
  private static final Map<DataType, String> HM_PERSISTER_TYPE_CACHE = Collections.synchronizedMap(new HashMap<DataType, String>());

  /**
   * Contains the name of this data type.
   */
  private String _name;

  /**
   * Contains the class for this data type.
   */
  private Class<?> _typeClass;

  /**
   * Defined for backward compatibility reasons. It is strongly suggested to use the alternative constructor, DataType(Class).
   * 
   * @param name
   *          name of an arbitrary name-space. Typically this is a Package:Class identifier referring to a persistable Object.
   */
  @Deprecated
  public DataType(String name)
  {
    // A null name produces the same name as NULL_DATA_TYPE, so the two compare equal even though
    // they are distinct objects.
    if(null != name)
    {
      _name = name;
      try
      {
        // If the class cannot be found, the type keeps its name but has a null class.
        // dataTypeToType then falls back to the naming convention for such a type.
        _typeClass = Class.forName(_name);
      }
      catch (ClassNotFoundException e)
      {
        LogServiceFactory.getInstance().logDebug(e.getMessage(), e);
        _typeClass = null;
      }
    }
    else
    {
      _name = STR_NULL_DATA_TYPE;
      _typeClass = null;
    }
  }

  /**
   * Data type is Package:Class of an object.
   * 
   * @param typeClass
   *          class of the implementing type.
   */
  public DataType(Class<?> typeClass)
  {
    _typeClass = typeClass;
    _name = (null == _typeClass) ? STR_NULL_DATA_TYPE : _typeClass.getName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object object)
  {
    if(this == object)
    {
      return true;
    }

    if(object instanceof DataType)
    {
      // Equality and hashCode both depend only on the name, so types built from a String and from
      // a Class with the same name are equal and share map entries.
      return _name.equals(((DataType) object).getName());
    }
    else
    {
      return false;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return _name.hashCode();
  }

  /**
   * Get the java class associated with this DataType. Note that in cases where it was constructed with the older (deprecated) String constructor, the result
   * is undefined as it may change in future releases.
   * 
   * @return class reference for this data type; should be used over info from AppVersion
   */
  public Class<?> getTypeClass()
  {
    return _typeClass;
  }

  /**
   * Return the name space.
   * 
   * @return the name space used for this data type name which should be a Package:Class identifier
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Default toString for convenience.
   * 
   * @return the full name of the dataType
   */
  @Override
  public String toString()
  {
    return _name;
  }

  /**
   * Finds the name or type of the loader for the specified data type.
   * 
   * Users should NOT need to call the below method.
   * 
   * @param dataType
   *          the data type
   * @return the name or type of the loader for the specified data type
   */
  public static String toDbLoaderType(DataType dataType)
  {
    // The maps are synchronized HashMaps. A cached null, such as the result for
    // NULL_DATA_TYPE, is still a hit because containsKey is checked rather than the value.
    if(HM_LOADER_TYPE_CACHE.containsKey(dataType))
    {
      return HM_LOADER_TYPE_CACHE.get(dataType);
    }
    String strLoaderType = dataTypeToType(dataType, true);
    HM_LOADER_TYPE_CACHE.put(dataType, strLoaderType);
    return strLoaderType;
  }

  /**
   * Register a loader for a particular key
   * 
   * @param dataType
   *          data type
   * @param type
   *          type
   * @param loader
   *          loader
   */
  public static void registerLoader(DataType dataType, String type, Loader loader)
  {
    // An explicit registration overwrites any type that was previously cached for this data type.
    HM_LOADER_TYPE_CACHE.put(dataType, type);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().registerOverrideLoader(type, loader);
  }

  /**
   * Deregister a loader for a particular key
   * 
   * @param dataType
   *          data type
   * @param type
   *          type
   */
  public static void deregisterLoader(DataType dataType, String type)
  {
    HM_LOADER_TYPE_CACHE.remove(dataType);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().deregisterOverrideLoader(type);
  }

  /**
   * Register a persister for a particular key
   * 
   * @param dataType
   *          data type
   * @param type
   *          type
   * @param persister
   *          persister
   */
  public static void registerPersister(DataType dataType, String type, Persister persister)
  {
    HM_PERSISTER_TYPE_CACHE.put(dataType, type);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().registerOverridePersister(type, persister);
  }

  /**
   * Deregister a persister for a particular key
   * 
   * @param dataType
   *          data type
   * @param type
   *          type
   */
  public static void deregisterPersister(DataType dataType, String type)
  {
    HM_PERSISTER_TYPE_CACHE.remove(dataType);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().deregisterOverridePersister(type);
  }

  /**
   * Finds the name or type of the persister for the specified data type.
   * 
   * Users should NOT need to call the below method.
   * 
   * @param dataType
   *          the data type
   * @return the name or type of the persister for the specified data type
   */
  public static String toDbPersisterType(DataType dataType)
  {
    if(HM_PERSISTER_TYPE_CACHE.containsKey(dataType))
    {
      return HM_PERSISTER_TYPE_CACHE.get(dataType);
    }
    String strPersisterType = dataTypeToType(dataType, false);
    HM_PERSISTER_TYPE_CACHE.put(dataType, strPersisterType);
    return strPersisterType;
  }

  /**
   * Gets either the loader type or persister type from a data type. Uses the BbPersistenceManager cache to look up the type.
   * 
   * @param dataType
   *          the data type entity.
   * @param bLoader
   *          determines whether the associated loader type will be searched for.
   * @return the <code>String</code> containing the loader or persister type.
   */
  private static String dataTypeToType(DataType dataType, boolean bLoader)
  {
    // This compares identity with the shared NULL_DATA_TYPE constant, not equality.
    if(dataType == NULL_DATA_TYPE)
      return null;

    // A LoaderKey or PersisterKey annotation on the class takes precedence over the naming
    // convention.
    if(null != dataType.getTypeClass())
    {
      if(bLoader)
      {
        LoaderKey key = dataType.getTypeClass().getAnnotation(LoaderKey.class);
        if(null != key)
        {
          return key.value();
        }
      }
      else
      {
        PersisterKey key = dataType.getTypeClass().getAnnotation(PersisterKey.class);
        if(null != key)
        {
          return key.value();
        }
      }
    }

    DataType tmpDataType = dataType;

    BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

    while(true)
    {
      try
      {
        StringBuilder temp = new StringBuilder();
        // The convention name is the simple class name plus a suffix. For example,
        // blackboard.data.course.Course becomes CourseDbLoader or CourseDbPersister.
        temp.append(tmpDataType._name.substring(tmpDataType._name.lastIndexOf('.') + 1));
        temp.append(bLoader ? "DbLoader" : "DbPersister");
        if(bLoader)
          bbPm.getLoader(temp.toString());
        else
          bbPm.getPersister(temp.toString());
        return temp.toString();
      }
      catch (Exception eat)
      {
        // Try the parent class
        try
        {
          Class<?> thisClass = Class.forName(tmpDataType._name);
          Class<?> parentClass = thisClass.getSuperclass();
          // The walk up the hierarchy stops at BbObject. It also stops with null when the parent
          // cannot be instantiated or is not Identifiable.
          if(parentClass.getName().equals(BbObject.class.getName()))
          {
            return null;
          }
          else
          {
            Identifiable parentObj = (Identifiable) parentClass.newInstance();
            tmpDataType = parentObj.getDataType();
            continue;
          }
        }
        catch (Exception installNotFound)
        {
        }
      }
      return null;
    }
  }
}
