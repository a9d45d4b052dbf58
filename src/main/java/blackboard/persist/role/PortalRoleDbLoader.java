/*
 * Declares the public lookup contract for portal roles, offering each query both with and without
 * an explicit Connection. Callers get an implementation through the nested Default.getInstance,
 * which asks the persistence manager for the loader registered under TYPE and casts it. The
 * interface extends CachingLoader, and nothing declared here fixes how results are cached or which
 * role counts as the default.
 */
package blackboard.persist.role;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public interface PortalRoleDbLoader extends CachingLoader
{
	 /**
	  * Default.getInstance passes this key to getLoader, so an implementation must be registered
	  * under exactly this string.
	  */
	 public final static String TYPE = "PortalRoleDbLoader";

	  /**
	   * load by internal persistence id
	   *
	   * @param id primary key
	   */
	  public PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

	  /**
	   * load by internal persistence id
	   * 
	   * @param id primary key
	   * @param con db connection to run on
	   */
	  public PortalRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

	  /**
	   * Role id and role name are separate String lookups, and each has a Connection overload like
	   * the id form.
	   */
	  public PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException;

	  public PortalRole loadByRoleId(String roleId, Connection conn) throws KeyNotFoundException, PersistenceException;

	  public PortalRole loadByRoleName(String roleName) throws KeyNotFoundException, PersistenceException;

	  public PortalRole loadByRoleName(String roleName, Connection conn) throws KeyNotFoundException, PersistenceException;

	  /**
	   * From here on no method declares KeyNotFoundException, including the single-role loaders
	   * loadPrimaryRoleByUserId and loadDefault.
	   */
	  public BbList<PortalRole> loadRemovable() throws PersistenceException;

	  public BbList<PortalRole> loadRemovable(Connection conn) throws PersistenceException;

	  public PortalRole loadPrimaryRoleByUserId(Id userId) throws PersistenceException;

	  public PortalRole loadPrimaryRoleByUserId(Id userId, Connection conn) throws PersistenceException;

	  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId) throws PersistenceException;

	  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, Connection conn) throws PersistenceException;

	  /**
	   * This adds a bIncludePrimaryRole flag to the secondary-role lookup; the shorter overloads
	   * above take no such flag.
	   */
	  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean bIncludePrimaryRole, Connection conn) throws PersistenceException;

	  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean bIncludePrimaryRole) throws PersistenceException;

	  public BbList<PortalRole> loadAllByUserId(Id userId) throws PersistenceException;

	  public BbList<PortalRole> loadAllByUserId(Id userId, Connection conn) throws PersistenceException;

	  public BbList<PortalRole> loadAll() throws PersistenceException;

	  public BbList<PortalRole> loadAll(Connection conn) throws PersistenceException;
	  
	  /**
	   * Returns all available PortalRoles excluding the primary one.
	   */
	  public BbList<PortalRole> loadAvailableRolesAll() throws PersistenceException;
	  
	  public BbList<PortalRole> loadAvailableRolesAll(Connection conn) throws PersistenceException;
	  
	  /**
	   * Loads the default portalRole.
	   *
	   * @throws PersistenceException
	   */
	  public PortalRole loadDefault() throws PersistenceException;

	  /**
	   * Loads the default portalRole.
	   *
	   * @param conn
	   * @throws PersistenceException
	   */
	  public PortalRole loadDefault(Connection conn) throws PersistenceException;

	  /**
	   * Implementation-safe accessor for implementation classes.
	   */
	  public final class Default
	  {
	    public static PortalRoleDbLoader getInstance() throws PersistenceException              
	    {    
	      // The manager is looked up again on every call, and this class caches no instance.
	      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();      
	      // The cast assumes the object registered under TYPE implements this interface; any other
	      // type makes the cast throw ClassCastException.
	      return (PortalRoleDbLoader)pm.getLoader(PortalRoleDbLoader.TYPE); 
	    }
	  }
}
