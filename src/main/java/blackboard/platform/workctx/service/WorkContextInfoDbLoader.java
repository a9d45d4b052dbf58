package blackboard.platform.workctx.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.LoadAllIdentifiableDbLoader;
import blackboard.persist.PersistenceException;
import blackboard.platform.workctx.WorkContextInfo;

import java.sql.Connection;
import java.util.List;

/**
 * A DB loader for {@link WorkContextInfo}.
 *
 */
public interface WorkContextInfoDbLoader
    extends LoadAllIdentifiableDbLoader<WorkContextInfo>
{
  /**
   * Key under which the loader factory looks up the implementation.
   */
  public static final String TYPE = "WorkContextInfoDbLoader";

  public static final DbLoaderFactory<WorkContextInfoDbLoader> Default
      = DbLoaderFactory.newInstance(WorkContextInfoDbLoader.class, TYPE);


  /**
   * Loads the WorkContextInfo object for the given workcontext objectId.
   *
   * @param ownerId
   * @return Loaded WorkContextInfo
   * @throws KeyNotFoundException - if no WorkContextInfo loaded
   * @throws PersistenceException
   */
  public WorkContextInfo loadByOwnerId(Id ownerId)
      throws PersistenceException;

  /**
   * Loads the WorkContextInfo object for the given workcontext objectId.
   *
   * @param ownerId
   * @param conn
   * @return Loaded WorkContextInfo
   * @throws KeyNotFoundException - if no WorkContextInfo loaded
   * @throws PersistenceException
   */
  public WorkContextInfo loadByOwnerId(Id ownerId, Connection conn)
      throws PersistenceException;

  /**
   * Loads the WorkContextInfo object for the given type and batch UID.
   *
   * @param type the work context type
   * @param uid the batch UID
   * @return Loaded WorkContextInfo
   * @throws KeyNotFoundException - if no WorkContextInfo loaded
   * @throws PersistenceException
   */
  public WorkContextInfo loadByTypeAndBatchUid(WorkContextInfo.Type type, String uid)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a list of WorkContextInfo objects matching the given search parameters.
   *
   * @param search
   * @return List<WorkContextInfo>
   * @throws KeyNotFoundException, PersistenceException 
   */
  public List<WorkContextInfo> loadBySearch(WorkContextInfoSearch search)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a list of WorkContextInfo objects matching the given search parameters.
   *
   * @param search
   * @param conn
   * @return List<WorkContextInfo>
   * @throws KeyNotFoundException, PersistenceException 
   */
  public List<WorkContextInfo> loadBySearch(WorkContextInfoSearch search, Connection conn)
      throws KeyNotFoundException, PersistenceException;
}
