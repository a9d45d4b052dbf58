/*
 * Contract for reading, saving and deleting ConnectSynchronizationData, running a full
 * synchronisation with given settings, and clearing all Connect data. Storage problems surface as
 * PersistenceException and a failed synchronisation as SynchronizationException; saving may also
 * throw ValidationException.
 */
package blackboard.platform.telephony;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

/**
 * Synchronises users with the Connect message gateway and keeps its settings.
 */
public interface ConnectSynchronizationManager
{
  public ConnectSynchronizationData getSynchronizationData() throws PersistenceException;
  public void performFullSynchronization(ConnectSynchronizationData data) throws SynchronizationException;
  public void saveSynchronizationData(ConnectSynchronizationData info) throws PersistenceException, ValidationException;
  public void deleteSynchronizationData() throws PersistenceException;
  public void cleanupAllConnectData() throws PersistenceException;
}
