package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.UnmarshallingPostProcessing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DbObjectMapUnmarshaller for DbBbObjectMap objects.
 */
public class DbBbObjectMapUnmarshaller
  implements DbObjectMapUnmarshaller
{

  private static class NestedMapping
  {
    /**
     * Constructs a NestedMapping for a nested DbObjectMap.
     * @param strName The name of the field in the parent map to populate with the nested map result.
     * @param map The mapping for the map to be nested.
     * @param strTableAlias The table alias to append
     */
    protected NestedMapping(String strName, DbObjectMap map, String strTableAlias)
    {
      _strName = strName;
      _nestedMap = map;
      _nestedTableAlias = strTableAlias;
    }

    public String _strName = null;
    public DbObjectMap _nestedMap = null;
    public String _nestedTableAlias = null;
  }

  /**
   * Constructs an unmarshaller for a DbObjectMap with no TableAlias.
   * @param map The mapping for the object to be unmarshalled.
   */
  public DbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    this(map, "");
  }

  /**
   * Constructs an unmarshaller for a DbObjectMap specifying the TableAlias.
   * @param map the mapping for the object to be unmarshalled.
   * @param strTableAlias the table alias to append.
   */
  public DbBbObjectMapUnmarshaller(DbObjectMap map, String strTableAlias)
  {
    _map = map;
    _strTableAlias = strTableAlias;
  }

  /**
   * Initializes the unmarshaller.
   * @param container The container to unmarshall values within.
   * @param rst The result set.
   */
  public void init(Container container, ResultSet rst)
  {
    _container = container;
    _rst = rst;
  }

  /**
   * Add a nested DbObjectMap for unmarshalling.
   * @param strName the name of the property in the parent mapping to populate with the nested mapping results.
   * @param map the mapping for the map to be nested.
   * @param strTableAlias the table alias to append.
   */
  public void addNestedMapping(String strName, DbObjectMap map, String strTableAlias)
  {
    _nestedMappings.add(new NestedMapping(strName, map, strTableAlias));
  }


  /**
   * Unmarshall values from the result and set them on the target object.
   * @return Unmarshalled object instance.
   *
   * @throws PersistenceException
   * @throws SQLException
   */
  public Object unmarshall()
    throws  PersistenceException, SQLException
  {
    // The parent object is built first. Each nested map is then unmarshalled from the same row and
    // stored under its property name, in the order it was added.
    Object target = unmarshall(_map,  _strTableAlias);
    if (target == null)
    {
      return null;
    }

    for (NestedMapping mapping : _nestedMappings)
    {
      Object value = unmarshall(mapping._nestedMap, mapping._nestedTableAlias);
      // The target is non-null here, since a null parent primary key returns before this loop.
      _map.setTargetValue(target, mapping._strName, value);
    }
    return target;
  }

    /**
   * Unmarshalls values from the result set and sets them on the target object.
   *
   * @param map The map to unmarshall.
   * @param tableAlias The table alias associated with the map.
   * @return unmarshalled object instance.
   * @throws java.sql.SQLException
   * @throws PersistenceException
   */
  protected Object unmarshall(DbObjectMap map, String tableAlias)
    throws SQLException, PersistenceException
  {
    Object             target  = null;

    try
    {
      target = map.newObjectInstance(_rst, tableAlias);
    }
    catch (RuntimeException e)
    {
      throw new PersistenceException("Error instantiating object during unmarshall.", e);
    }

    Mapping mapping;
    Object          obj;

    Iterator<Mapping> iter = map.getMappingList().iterator();
    while (iter.hasNext())
    {
      mapping = iter.next();

      if (mapping.getDatabaseUse() == Mapping.Use.NONE)
        continue;

      obj = mapping.unmarshall(_container, _rst, tableAlias);
      // A null primary key means the row carries no object for this map, so null is returned and
      // the remaining mappings and post-processing are skipped.
      if (mapping.getIsPrimaryKey() && obj == null)
      {
        return null;
      }
      
      // Values are set through the map being unmarshalled, which may be a nested map.
      map.setTargetValue(target, mapping.getName(), obj);
    }

    @SuppressWarnings("unchecked")
    List<UnmarshallingPostProcessing> uppList = map.getUnmarshallingPostProcessing();
    UnmarshallingPostProcessing upp = null;
    // Post-processing runs only after every mapped value has been set, and only when the object
    // was actually produced.
    for (int j = 0; j < uppList.size(); j++)
    {
      upp = uppList.get(j);
      upp.unmarshallingPostProcessing(target, _container, _rst);
    }

    return target;
  }

  /**
   * Return the DbObjectMap to be unmarshalled.
   * @return the DbObjectMap to be unmarshalled.
   */
  public DbObjectMap getDbObjectMap()
  {
    return _map;
  }

  /** Container holding unmarshalled values. */
  protected Container _container         = null;

  /** Result set with values to unmarshall. */
  protected ResultSet _rst               = null;

  /** Mapping to unmarshall. */
  protected DbObjectMap  _map             = null;

  /** Table alias to be appended, as appropriate */
  protected String _strTableAlias = "";

  /** List containing the NestedMappings. */
  protected List<NestedMapping> _nestedMappings = new ArrayList<NestedMapping>();
}
