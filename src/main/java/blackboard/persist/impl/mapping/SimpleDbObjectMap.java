package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseDbMarshaller;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.platform.log.LogServiceFactory;

import com.esotericsoftware.reflectasm.ConstructorAccess;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A database/object mapping descriptor: A set of column/field mappings and
 * a factory method for new instances of the object.
 */
@SuppressWarnings( "unchecked")
public class SimpleDbObjectMap extends AbstractDbObjectMap
{
  /**
   * Constructor
   *
   * @param objectClass target object class for the mapping
   * @param tableName   name of table to map the object to
   * @param handler     ValueHandler to be used to get/set attributes on objects
   *                    mapped by this DbObjectMap
   */
  public SimpleDbObjectMap(Class<?> objectClass, String tableName,
                           ValueHandler handler)
  {
    // An empty alias is passed when the caller gives none; getAliasTableName then returns "".
    this(objectClass, tableName, "", handler);
  }

  /**
   * Constructor
   *
   * @param objectClass target object class for the mapping
   * @param tableName   name of table to map the object to
   * @param tableAlias  string to be used as the alias name for the table
   * @param handler     ValueHandler to be used to get/set attributes on objects
   *                    mapped by this DbObjectMap
   */
  public SimpleDbObjectMap(Class<?> objectClass, String tableName,
                           String tableAlias, ValueHandler handler)
  {
    // _objectClass must be assigned before initObjectConstructor(), because the privileged action
    // reads it to build the accessor.
    _objectClass = objectClass;
    initObjectConstructor();
    _tableName = tableName;
    _tableAlias = tableAlias;
    // Insertion order is kept, so getMappingList() and getPrimaryKeyMapping() see mappings in the
    // order they were added.
    _mapping = new LinkedHashMap<String, Mapping>();
    _valueHandler = handler;
  }

  /**
   * Initializes {@link #_objectConstructor} using the {@link ConstructorAccess}
   * utility.  {@link #_objectConstructor} should only be null if creating the
   * object constructor failed for some reason.
   */
  protected void initObjectConstructor()
  {
    try
    {
      // The accessor is looked up inside doPrivileged, so it runs with this code's own permissions
      // rather than those of every caller on the stack.
      _objectConstructor = AccessController.doPrivileged(new PrivilegedAction<ConstructorAccess<?>>()
      {
        public ConstructorAccess<?> run()
        {
          return ConstructorAccess.get(_objectClass);
        }
      });
    } catch (RuntimeException e)
    {
      // A null accessor is the signal newObjectInstance uses to fall back to Class.newInstance().
      // Only RuntimeExceptions are caught here, so Errors still propagate out of the constructor.
      _objectConstructor = null;
      LogServiceFactory.getInstance().logError("Problem getting ConstructorAccess, falling back to newInstance for object creation", e);
    }
  }

  /**
   * Returns the table name for the mapping
   *
   * @return the table name for the mapping
   */
  public String getTableName()
  {
    return _tableName;
  }

  /**
   * Returns the {@link ValueHandler} associated with this object map. This
   * handler is used to get/set attributes on Java bean objects represented
   * by this object map.
   *
   * @return the handler
   */
  protected ValueHandler getValueHandler()
  {
    return _valueHandler;
  }

  /**
   * Returns the aliased table name for the mapping
   *
   * @return the aliased table name for the mapping
   */
  public String getAliasTableName()
  {
    return _tableAlias;
  }

  /**
   * Returns a new instance of the mapped object
   *
   * @throws blackboard.persist.PersistenceException Thrown if a new instance of the mapped object could
   *                                                 not be created (e.g., the mapped class is an interface rather
   *                                                 than a concrete class).
   * @throws SQLException                            Thrown if the current data row cannot be
   *                                                 accessed
   */
  public Object newObjectInstance(ResultSet rst, String strTableAlias)
      throws PersistenceException, SQLException
  {
    try
    {
      // Either path may fail, for example on an interface or abstract class. The failure is
      // wrapped in a PersistenceException naming the class.
      return (null == _objectConstructor) ? _objectClass.newInstance() : _objectConstructor.newInstance();
    } catch (Exception e)
    {
      String msg = "Could not instantiate object of type: " + _objectClass + ": " + e.getMessage();
      throw new PersistenceException(msg, e);
    }
  }

  /**
   * Add a field mapping
   *
   * @param am field desriptor
   */
  public void addMapping(Mapping am)
  {
    // Names must be unique. A duplicate throws and leaves the first mapping in place.
    if (_mapping.containsKey(am.getName()))
      throw new RuntimeException("A mapping with same name [" + am.getName() + "] already exists.");
    _mapping.put(am.getName(), am);
    // Once set, the flag stays true. removeMapping does not clear it.
    if (am instanceof IDbLobMapping)
      _hasLobs = true;
  }

  /**
   * Removes a field mapping
   *
   * @param strName the name of the mapping to be removed
   */
  public void removeMapping(String strName)
  {
    // Removing a name that is not present does nothing.
    Mapping map = getMapping(strName);
    if (map != null)
      _mapping.remove(strName);
  }

  /**
   * Retrieve a field descriptor by name
   *
   * @param strName name of the desired field descriptor
   */
  public Mapping getMapping(String strName)
  {
    return _mapping.get(strName);
  }

  /**
   * Returns a list of all mappings associated with this DbObjectMap
   *
   * @return a copy of the list of mappings
   */
  public List<Mapping> getMappingList()
  {
    // A new list is built on each call, so changing it does not change this map.
    return new ArrayList<Mapping>(_mapping.values());
  }

  /**
   * Add a post-processing step for unmarshalling
   *
   * @param upp post-processing step
   */
  public void addUnmarshallingPostProcessing(UnmarshallingPostProcessing upp)
  {
    _unmarshallingPostProcessingList.add(upp);
  }

  /**
   * Returns the list of post-processing steps, if any, configured
   * for unmarshalling.
   *
   * @return the list
   */
  public List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing()
  {
    // The live list is returned, so callers that add to it change this map.
    return _unmarshallingPostProcessingList;
  }

  public Object clone()
  {
    // super.clone() copies references only. The mapping table and post-processing list are copied
    // below so that the clone and the original can add or remove entries independently. The
    // Mapping objects, handler and accessor stay shared.
    SimpleDbObjectMap map = (SimpleDbObjectMap)super.clone();
    map._mapping = (LinkedHashMap<String, Mapping>) _mapping.clone();
    map._unmarshallingPostProcessingList = (ArrayList<UnmarshallingPostProcessing>) _unmarshallingPostProcessingList.clone();
    return map;
  }

  public boolean hasLobs()
  {
    return _hasLobs;
  }

  @Override
  public DbMarshaller getMarshaller()
  {
    return new BaseDbMarshaller(this);
  }

  @Override
  public DbUnmarshaller getUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller(this);
  }

  @Override
  public DbUnmarshaller getUnmarshaller(String alias)
  {
    return new DbBbObjectMapUnmarshaller(this, alias);
  }

  @Override
  public Mapping getPrimaryKeyMapping()
  {
    // Returns the first primary-key mapping in insertion order, or null if none is flagged. With
    // several key mappings, only the first is returned.
    for (Mapping entry : _mapping.values())
    {
      if (entry.getIsPrimaryKey())
        return entry;
    }
    return null;
  }

  @Override
  public Object getTargetValue(Object target, String mappingName) throws PersistenceException
  {
    return getValueHandler().getTargetValue(target, this, mappingName);
  }

  @Override
  public void setTargetValue(Object target, String mappingName, Object obj) throws PersistenceException
  {
    getValueHandler().setTargetValue(target, this, mappingName, obj);
  }

  /**
   * the table name
   */
  protected final String _tableName;
  /**
   * the table aliasing name
   */
  protected final String _tableAlias;
  /**
   * Stores a class object for the object being mapped ...
   */
  protected final Class<?> _objectClass;
  /**
   * Null when ConstructorAccess could not be created for the class.
   */
  protected ConstructorAccess<?> _objectConstructor;
  /**
   * Field descriptors for this mapping, keyed by name
   */
  protected HashMap<String, Mapping> _mapping;

  private ArrayList<UnmarshallingPostProcessing> _unmarshallingPostProcessingList =
      new ArrayList<UnmarshallingPostProcessing>();

  private final ValueHandler _valueHandler;

  private boolean _hasLobs = false;
}
