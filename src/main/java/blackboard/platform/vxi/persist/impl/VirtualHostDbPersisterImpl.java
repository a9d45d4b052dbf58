/*
 * Writes and deletes virtual host rows through VirtualHostDbMap.MAP. persist and deleteById each
 * come as a pair. One form takes a caller's Connection and does the work. The other borrows an
 * administration connection, delegates, and releases it in finally, wrapping a missing connection
 * as PersistenceException. doPersist validates the object, picks an UPDATE or an insert procedure
 * depending on whether its id is valid, and after an insert checks that an id was assigned.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.RemoteDbContainer;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbPersister;

import java.sql.Connection;

public class VirtualHostDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements VirtualHostDbPersister {

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbPersister#persist(blackboard.platform.vxi.data.VirtualHost)
   */
  @Override
  public void persist(VirtualHost virtualHost) throws ValidationException, PersistenceException {
    Connection con = null;
    try {
      // If acquisition throws, con is still null when the finally block passes it to the release
      // call.
      con = ConnectionManager.getAdministrationConnection();
      persist(virtualHost, con);
    } catch (ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbPersister#persist(blackboard.platform.vxi.data.VirtualHost, java.sql.Connection)
   */
  @Override
  public void persist(VirtualHost virtualHost, Connection con) throws ValidationException, PersistenceException {
    // doPersist accepts any map and BbObject; here it is given the host map.
    doPersist(VirtualHostDbMap.MAP, virtualHost, con);
  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
    Connection con = null;
    try {
      con = ConnectionManager.getAdministrationConnection();
      deleteById(id, con);
    } catch (ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
    // Builds a DELETE on bb_instance_host, limited by the where clause to the row whose pk1 equals
    // the given id.
    SimpleDeleteQuery query = new SimpleDeleteQuery(VirtualHostDbMap.MAP);
    query.addWhere("id", id);
    runQuery(query, con);
  }

  /**
   * Persist db layer call to persist to database: updates when the target has a valid id, inserts otherwise.
   *
   * @param target data object to be persisted
   * @throws blackboard.data.ValidationException
   *           if the target fails validation.
   * @throws blackboard.persist.PersistenceException
   *          if no valid id is set after the insert.
   */
  public void doPersist(DbObjectMap map, BbObject target, Connection con)
          throws ValidationException, PersistenceException {
    // Validation runs before any SQL, so an invalid object fails with ValidationException and
    // nothing is written.
    target.validate();

    // A valid id leads to an UPDATE of the existing row. A new object, whose id is unset, falls
    // through to the insert branch.
    if (RemoteDbContainer.getDefaultInstance().isValidId(target.getId())) {
      UpdateQuery query = new UpdateQuery(map, target);
      runQuery(query, con);

    } else {
      InsertProcedureQuery query = new InsertProcedureQuery(map, target);
      runQuery(query, con);

      // The insert is expected to leave a valid key on target. If the id is still unset
      // afterwards, the method throws PersistenceException with the platform bundle's text for
      // db.persist.err.id.unset instead of returning normally.
      if (!RemoteDbContainer.getDefaultInstance().isValidId(target.getId())) {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("platform");
        throw new PersistenceException(bundle.getString("db.persist.err.id.unset"));
      }
    }
  }
}
