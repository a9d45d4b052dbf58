package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.PortalExtraInfo;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for extra per-module, per-viewer info. loadByCompositeId has a two-key form and a
 * three-key form that adds infoKey, and each form has a Connection overload.
 * loadExtraInfoByModuleExtRefAndViewerId looks up by module external reference and declares no
 * checked exceptions, unlike every other method here.
 */
public interface PortalExtraInfoDbLoader extends Loader
{
  /**
   * Registration key used by the factory below.
   */
  public static final String TYPE = "PortalExtraInfoDbLoader";

  /**
   * Shared factory keyed by TYPE.
   */
  public static final DbLoaderFactory<PortalExtraInfoDbLoader> Default = DbLoaderFactory.newInstance(PortalExtraInfoDbLoader.class,
      TYPE);

  /**
   * Load the portal extra info associated with the given id
   *
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalExtraInfo loadById(Id id)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the portal extra info associated with the given id using the given connection
   *
   * @param id
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalExtraInfo loadById(Id id, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the portal extra info with the module id, viewer id
   *
   * @param moduleId
   * @param viewerId
   * @return the PortalExtraInfo corresponding to these parameters
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalExtraInfo loadByCompositeId(Id moduleId, Id viewerId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the portal extra info with the module id, viewer id using the given connection
   *
   * @param moduleId
   * @param viewerId
   * @param connection
   * @return the PortalExtraInfo corresponding to these parameters
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalExtraInfo loadByCompositeId(Id moduleId, Id viewerId, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the portal extra info with the module id, viewer id and infoKey
   *
   * @param moduleId
   * @param viewerId
   * @param infoKey
   * @return the PortalExtraInfo corresponding to these parameters
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalExtraInfo loadByCompositeId(Id moduleId, Id viewerId, String infoKey)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the portal extra info with the module id, viewer id and infoKey using the given
   * connection
   *
   * @param moduleId
   * @param viewerId
   * @param infoKey
   * @param connection
   * @return the PortalExtraInfo corresponding to these parameters
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalExtraInfo loadByCompositeId(Id moduleId, Id viewerId, String infoKey,
      Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the list of info key/values corresponding to the given parameters.
   * 
   * @param moduleExtRef
   * @param viewerId
   * @return
   */
  public List<String> loadExtraInfoByModuleExtRefAndViewerId(String moduleExtRef, Id viewerId);
}
