/*
 * Loader contract for virtual installations: load all or load one by Id, each also offered in a
 * form that uses a caller's Connection.
 */
package blackboard.platform.vxi.persist;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * Loads virtual installations (table <code>bb_instance</code>).
 */
public interface VirtualInstallationDbLoader extends Loader
{
  List<VirtualInstallation> loadAll() throws PersistenceException;

  List<VirtualInstallation> loadAll( Connection con ) throws PersistenceException;

  /**
   * Declares KeyNotFoundException for an Id that has no row.
   */
  VirtualInstallation loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  VirtualInstallation loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;
}
