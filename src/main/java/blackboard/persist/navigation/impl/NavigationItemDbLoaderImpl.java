/*
 * Reads navigation items through the navigation item map by id, internal handle, tool, tool plus
 * component type, or family. Each method builds a SimpleSelectQuery with equality conditions.
 * Single-result methods either use loadObject or take the first row of a list, and the family
 * reads sort by Position.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationItemDbLoader;

import java.sql.Connection;
import java.util.List;

public class NavigationItemDbLoaderImpl extends NewBaseDbLoader<NavigationItem> implements NavigationItemDbLoader
{
  @Override
  public NavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("id", id);
    // loadById and loadByInternalHandle expect a single match and use loadObject, unlike the
    // component-type lookup below.
    return loadObject(query, null);
  }

  @Override
  public NavigationItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("InternalHandle", internalHandle);
    return loadObject(query, null);
  }

  @Override
  public List<NavigationItem> loadByApplication(String application, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Application", application);
    // No order is set, so a tool's items come back in database order.
    return loadList(query, con);
  }

  @Override
  public NavigationItem loadByApplicationAndComponentType(String application, NavigationItem.ComponentType type)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByApplicationAndComponentType(application, type, null);
  }

  @Override
  public NavigationItem loadByApplicationAndComponentType(String application, NavigationItem.ComponentType type, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Application", application);
    query.addWhere("ComponentType", type);
    // Loading a list means several matches do not fail: the first one is returned, and no match
    // throws KeyNotFoundException naming both values.
    List<NavigationItem> items = loadList(query, con);
    if (items.isEmpty())
    {
      throw new KeyNotFoundException("No navigation item for application " + application + " and type " + type);
    }
    return items.get(0);
  }

  @Override
  public NavigationItem loadByCourseApplication(String application) throws KeyNotFoundException, PersistenceException
  {
    // A course application is read as the tool's COURSE_ENTRY item; this call passes no
    // connection.
    return loadByApplicationAndComponentType(application, NavigationItem.ComponentType.COURSE_ENTRY);
  }

  @Override
  public List<NavigationItem> loadByFamily(String family) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Family", family);
    // Sorting by Position returns the family's items in ascending Position.
    query.addOrderBy("Position");
    return loadList(query, null);
  }

  @Override
  public List<NavigationItem> loadByFamilyAndComponentType(String family, NavigationItem.ComponentType type)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Family", family);
    query.addWhere("ComponentType", type);
    query.addOrderBy("Position");
    return loadList(query, null);
  }
}
