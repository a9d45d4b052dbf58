package blackboard.platform.dataintegration;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * <p>
 * The DataIntegrationManager interface maintains and handles all direct interactions with data integration persistence.
 * </p>
 * <p>
 * To retrieve an instance of the <code>DataIntegrationManager</code> interface, use the
 * <code>DataIntegrationManagerFactory</code>.
 * </p>
 */
@PublicAPI
public interface DataIntegrationManager
{
  /**
   * Persist the give data integration, either create, or overwrite
   *
   * @param dataIntegration a data integration persisted, or not yet persisted
   */
  public void saveDataIntegration(DataIntegration dataIntegration);

  /**
   * Reading data integrations for given type.
   */
  public List<DataIntegration> loadDataIntegrationsByType(String typeHandle);

  /**
   * Reading all data integrations
   */
  public List<DataIntegration> loadAllDataIntegrations();

  /**
   * This is a version of load for data integrations.
   *
   * @param id id of data integration to load
   */
  public DataIntegration loadById (Id id) throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * Load the data integration by guid
   *
   * @param guid - guid of data integration to load
   */
  public DataIntegration loadByGuid (String guid) throws KeyNotFoundException;

  /**
   * Deleting a data integration by Id
   * @param id id of data integration to delete
   */
  public void deleteDataIntegrationById(Id id);

  /**
   * Determine the static state of the given dataintegration. For dynamic, runtime state, you'll need to examine the logging for
   * given data integration.
   *
   * @param dataIntegration the data integration to check
   */
  public DataIntegration.IntegrationState getIntegrationState(DataIntegration dataIntegration);

  /**
   * This method allows the registry to collaborate documentation references for data integration plugin.
   */
  public List<DataIntegrationDocument> getDocumentation();

  /**
   * Handle administrator-level mechanism to clean up log and data integration records.
   */
  public void cleanupDataIntegrationForDeadNode(String csNodeId);
}
