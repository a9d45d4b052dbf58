/*
 * Loader contract for NavigationItem, with lookups by Id, internal handle, application,
 * application plus component type, course application, and family. The single-item methods declare
 * KeyNotFoundException; the list methods declare only PersistenceException. The nested Default
 * class fetches the loader by TYPE on every call.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the navigation items (rows of navigation_item) that tools and plug-ins register.
 */
public interface NavigationItemDbLoader extends Loader
{
  /**
   * Key that Default passes to getLoader; it must equal the registered name.
   */
  public static final String TYPE = "NavigationItemDbLoader";

  public NavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public NavigationItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException;

  /**
   * Offered only in a Connection form, so every caller has to supply the Connection argument.
   */
  public List<NavigationItem> loadByApplication(String application, Connection con) throws PersistenceException;

  /**
   * The first item of the application with the given component type.
   */
  public NavigationItem loadByApplicationAndComponentType(String application, NavigationItem.ComponentType type)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of the method above, for a lookup on a connection the caller already holds.
   */
  public NavigationItem loadByApplicationAndComponentType(String application, NavigationItem.ComponentType type, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * The course entry item of a course application.
   */
  public NavigationItem loadByCourseApplication(String application) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a List and declares no KeyNotFoundException, unlike the single-item lookups.
   */
  public List<NavigationItem> loadByFamily(String family) throws PersistenceException;

  /**
   * Narrows loadByFamily to one ComponentType; it also declares only PersistenceException.
   */
  public List<NavigationItem> loadByFamilyAndComponentType(String family, NavigationItem.ComponentType type)
    throws PersistenceException;

  public static final class Default
  {
    /**
     * Asks the persistence manager afresh on each call; the cast throws ClassCastException if the
     * object under TYPE is not this interface.
     */
    public static NavigationItemDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (NavigationItemDbLoader) pm.getLoader(TYPE);
    }
  }
}
