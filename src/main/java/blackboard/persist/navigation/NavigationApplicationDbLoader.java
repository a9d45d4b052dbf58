package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * A caching loader, so results may come from a cache rather than a fresh query.
 */
public interface NavigationApplicationDbLoader extends CachingLoader
{
	public static final String TYPE = "NavigationApplicationDbLoader";

	/**
	 * Groups applications by origin; ALL means no origin restriction.
	 */
	public enum Filter
	{
		BB,
		PLUGIN,
		PROXYTOOL,
		ALL
	}

	public enum Type
	{
		/**
		 * Bit values for a mask; GROUP is 24, i.e. bits 8 and 16 both set, so it is not a single
		 * bit like the others.
		 */
		COURSE(2), ORG(4), GROUP(24), SYSTEM(1);

		Type(int maskBit)
		{
			_maskBit = maskBit;
		}

		/**
		 * -1 is overwritten by every constructor call, so getMaskBit never returns it.
		 */
		private int _maskBit = -1;

		public int getMaskBit()
		{
			return _maskBit;
		}
	}

	public static final class Default
	{
	    public static NavigationApplicationDbLoader getInstance() throws PersistenceException
	    {
	      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	      return getInstance(pm);
	    }

	    /**
	     * Lets callers supply a specific persistence manager instead of the platform default.
	     */
	    public static NavigationApplicationDbLoader getInstance(BbPersistenceManager pm) throws PersistenceException
	    {
	      return (NavigationApplicationDbLoader) pm.getLoader(TYPE);
	    }
	}

	public NavigationApplication loadById(Id id) throws KeyNotFoundException, PersistenceException;

	public NavigationApplication loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

	public NavigationApplication loadByApplication(String application) throws KeyNotFoundException, PersistenceException;

	public NavigationApplication loadByApplication(String application, Connection c) throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadAll() throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadAll(Connection c) throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadByFilter(NavigationApplicationDbLoader.Filter filter) throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadByFilter(NavigationApplicationDbLoader.Filter filter, Connection c) throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadByTypeAndFilter(NavigationApplicationDbLoader.Type type, NavigationApplicationDbLoader.Filter filter) throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadByTypeAndFilter(NavigationApplicationDbLoader.Type type, NavigationApplicationDbLoader.Filter filter, Connection c) throws KeyNotFoundException, PersistenceException;

	/**
	 * Applications used to build the default course menu for the given Type.
	 */
	public List<NavigationApplication> loadForDefaultCourseMenu(NavigationApplicationDbLoader.Type type) throws KeyNotFoundException, PersistenceException;

	public List<NavigationApplication> loadForDefaultCourseMenu(NavigationApplicationDbLoader.Type type, Connection c) throws KeyNotFoundException, PersistenceException;

	/**
	 * Loads a list of navigation applications built by the specified plugin
	 * @param plugin Id of the plugin
	 * @return List of navigation apps built by the specified plugin, if any
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public List<NavigationApplication> loadByPluginId(Id plugin) throws KeyNotFoundException, PersistenceException;
	
	/**
	 * Loads a list of navigation applications built by the specified plugin
	 * @param plugin Id of the plugin
	 * @param c Database connection
	 * @return List of navigation apps built by the specified plugin, if any
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public List<NavigationApplication> loadByPluginId(Id plugin, Connection c) throws KeyNotFoundException, PersistenceException;
	
}
