package blackboard.platform.dataintegration.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.DataIntegrationDocument;
import blackboard.platform.dataintegration.DataIntegrationManager;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the data integrations in the database through DataIntegrationDAO.
 */
public class DataIntegrationManagerImpl implements DataIntegrationManager
{
  /**
   * One DAO per manager; every method below passes straight through to it.
   */
  private final DataIntegrationDAO _dao = new DataIntegrationDAO();

  @Override
  public void saveDataIntegration(DataIntegration dataIntegration)
  {
    _dao.persist(dataIntegration);
  }

  @Override
  public List<DataIntegration> loadDataIntegrationsByType(String typeHandle)
  {
    return _dao.loadByTypeHandle(typeHandle);
  }

  @Override
  public List<DataIntegration> loadAllDataIntegrations()
  {
    return _dao.loadAll();
  }

  @Override
  public DataIntegration loadById(Id id) throws KeyNotFoundException
  {
    return _dao.loadById(id);
  }

  @Override
  public DataIntegration loadByGuid(String guid) throws KeyNotFoundException
  {
    return _dao.loadByGuid(guid);
  }

  @Override
  public void deleteDataIntegrationById(Id id)
  {
    _dao.deleteById(id);
  }

  /** The state as stored, which may differ from that of the object in hand. */
  @Override
  public DataIntegration.IntegrationState getIntegrationState(DataIntegration dataIntegration)
  {
    try
    {
      // Reloads by id. An integration that was never saved or was since deleted ends in
      // PersistenceRuntimeException.
      return _dao.loadById(dataIntegration.getId()).getIntegrationState();
    }
    catch (KeyNotFoundException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** No integration type of this installation ships documentation. */
  @Override
  public List<DataIntegrationDocument> getDocumentation()
  {
    // The shared empty list, which cannot be modified.
    return Collections.emptyList();
  }

  /** Integrations keep no per-node state here, so a dead node leaves nothing to clean up. */
  @Override
  public void cleanupDataIntegrationForDeadNode(String csNodeId)
  {
  }
}
