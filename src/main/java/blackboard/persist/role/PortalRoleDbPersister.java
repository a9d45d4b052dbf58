package blackboard.persist.role;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Public persister contract for portal roles, obtained through Default.getInstance.
 */
@PublicAPI
public interface PortalRoleDbPersister extends Persister {
	 /**
	  * Name under which the persistence manager hands out this persister. It must stay equal to
	  * the registered name.
	  */
	 public final static String TYPE = "PortalRoleDbPersister";

	  /**
	   * @param target object to persist
	   * @throws ValidationException
	   * @throws PersistenceException
	   */
	  public void persist(PortalRole target) throws ValidationException, PersistenceException;

	  /**
	   * @param target object to persist
	   * @param con db connection to run on
	   * @throws ValidationException
	   * @throws PersistenceException
	   */
	  public void persist(PortalRole target, Connection con) throws ValidationException, PersistenceException;

	  /**
	   * @param id id of object to delete
	   * @throws KeyNotFoundException
	   * @throws PersistenceException
	   */
	  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

	  /**
	   * @param id id of object to delete
	   * @param con db connection to run on
	   * @throws KeyNotFoundException
	   * @throws PersistenceException
	   */
	  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
	  
	  /**
	   * Implementation-safe accessor for implementation classes.
	   */
	  public final class Default
	  {
	    /**
	     * Fetches the persister registered under TYPE and casts it. A different registration fails
	     * with ClassCastException.
	     */
	    public static PortalRoleDbPersister getInstance()  throws PersistenceException
	    {
	      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	      return (PortalRoleDbPersister)pm.getPersister(PortalRoleDbPersister.TYPE);
	    }
	  }
}
