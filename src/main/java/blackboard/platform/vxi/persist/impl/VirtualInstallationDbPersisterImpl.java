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
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualInstallationDbPersister;

import java.sql.Connection;

/** 
 * This is the persister used to update VirtualInstallation business objects
 * in the database.
 * @see blackboard.platform.vxi.persist.VirtualInstallationDbPersister
 */
public class VirtualInstallationDbPersisterImpl
  extends NewBaseDbPersister<Identifiable>
  implements VirtualInstallationDbPersister
{
    /**
     * Entry point for persisting a VirtualInstallation instance. Will both insert new to
     * the system as well as update existing items, depending on the state of the specified object.
     *
     * @param virtualInstallation the VirtualInstallation instance to persist
     * @throws blackboard.data.ValidationException
     * @throws PersistenceException
     */
    public void persist(VirtualInstallation virtualInstallation)
        throws ValidationException, PersistenceException
    {
        Connection con = null;

        try
        {
            // The administration connection is taken here and always released in the finally
            // block, so the two-argument variant never owns or closes the connection it is given.
            con = ConnectionManager.getAdministrationConnection();
            persist(virtualInstallation, con);
        }
        catch (ConnectionNotAvailableException cna)
        {
            throw new PersistenceException(cna);
        }
        finally
        {
            // Runs even when the lookup threw, so con may still be null here.
            ConnectionManager.releaseAdministrationConnection(con);
        }
    }

    /**
     * Entry point for persisting a VirtualInstallation object. Will both insert new to
     * the system as well as update existing items, depending on the state of the specified object.
     * Does not attempt to get a connection from the ConnectionManager. This variant is
     * used when a database action requires multiple statements.
     *
     * @param virtualInstallation the virtual installation instance to persist
     * @param con The Connection to use for the persist
     * @throws blackboard.data.ValidationException
     * @throws PersistenceException
     *
     * @see blackboard.db.ConnectionManager#getConnection
     */
    public void persist(VirtualInstallation virtualInstallation, Connection con)
        throws ValidationException, PersistenceException
    {
        // Insert versus update is decided inside doPersist from whether the object's id is already
        // valid.
        doPersist(VirtualInstallationDbMap.MAP, virtualInstallation, con);
    }

    /**
     * Delete a VirtualInstallation instance. Not necessarily the removal of the row from
     * the database, depending on how the BbDataMap was configured.
     *
     * @param id the id of the VirtualInstallation instance to delete
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteById(Id id)
        throws KeyNotFoundException, PersistenceException
    {
        Connection con = null;

        try
        {
            con = ConnectionManager.getAdministrationConnection();
            deleteById(id, con);
        }
        catch (ConnectionNotAvailableException cna)
        {
            throw new PersistenceException(cna);
        }
        finally
        {
            ConnectionManager.releaseAdministrationConnection(con);
        }
    }

    /**
     * Delete a VirtualInstallation instance. Not necessarily the removal of the row from
     * the database, depending on how the BbDataMap was configured.
     *
     * @param id the VirtualInstallation instance to delete
     * @param con The Connection to use for the delete
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteById(Id id, Connection con)
        throws KeyNotFoundException, PersistenceException
    {
        DeleteProcedureQuery query = new DeleteProcedureQuery(
          VirtualInstallationDbMap.MAP);
        query.addParameter("id", id);

        // Whether this removes the row or only marks it depends on the delete procedure configured
        // in the map.
        runQuery(query, con);
    }

    public void doPersist(DbObjectMap map, BbObject target, Connection con)
        throws ValidationException, PersistenceException
    {
        // Validation runs before any query, so an invalid object never reaches the database.
        target.validate();
        if (RemoteDbContainer.getDefaultInstance().isValidId(target.getId()))
        {
            // The id is initialized. Run an update instead of insert.
            UpdateQuery query = new UpdateQuery(map, target);
            runQuery(query, con);
        }
        else
        {
            // The insert procedure is expected to assign the new id back onto the target.
            InsertProcedureQuery query = new InsertProcedureQuery(map, target);
            runQuery(query, con);
            // If the id is still not valid after the insert, the row cannot be addressed later, so
            // this is treated as a persistence failure instead of silent success.
            if (!RemoteDbContainer.getDefaultInstance().isValidId(
              target.getId()))
            {
                BbResourceBundle bundle =
                   BundleManagerFactory.getInstance().getBundle("platform");
                throw new PersistenceException(
                  bundle.getString("db.persist.err.id.unset"));
            }
        }
    }
}
