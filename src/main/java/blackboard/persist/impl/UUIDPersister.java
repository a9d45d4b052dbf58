package blackboard.persist.impl;

import blackboard.data.UniversallyIdentifiable;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.sql.Connection;

/**
 * Handles the common patter of persisting a uuid for an existing record.
 * 
 * @param <T> The UniversallyIdentifiable type of object which is going to be updated.
 * 
 */
public class UUIDPersister<T extends UniversallyIdentifiable> {
    private final String _table;
    private final String _uuidUpdate;
    private final String _uuidSelect;

    /**
     * @param table the table which holds the uuid information
     * @param pkColumn the primary key column in tale
     * @param uuidColumn the uuid column
     */
    public UUIDPersister(String table, String pkColumn, String uuidColumn) {
        _table = table;
        // The "is null" condition means an update never overwrites a uuid that is already stored,
        // even one written concurrently.
        _uuidUpdate = String.format("update %s set %s=? where %s=? and %s is null", _table, uuidColumn, pkColumn,
                uuidColumn);
        _uuidSelect = String.format("select %s from %s where %s=?", uuidColumn, _table, pkColumn);
    }

    /**
     * Generates a uuid and stores it in the record of the table provided in the constructor whose primary
     * key is the object's id, if that record has no uuid yet. The uuid read back from the table is then
     * set on the object.
     * 
     * This method will NOT override an existing uuid.
     * 
     * @param object
     * @param separateTransaction
     */
    public void generateAndPersistUuid(T object, boolean separateTransaction) {
        try {
            Id id = object.getId();
            // update the newly created object with a uuid, if one doesn't exist
            if (!Id.isValidPkId(id)) {
                // Rows without a valid primary key cannot be targeted, so nothing is done.
                return;
            }
            String uuid = object.getRawUuid();
            if (StringUtil.notEmpty(uuid)) {
                // An object that already carries a uuid needs no database work.
                return;
            }
            Connection con = null;
            BbDatabase database = DatabaseContainer.getDefaultInstance().getBbDatabase();
            ConnectionManager connectionManager = database.getConnectionManager();
            try {
                if (separateTransaction) {
                    // When separateTransaction is false, con stays null and the helper is given
                    // null.
                    con = connectionManager.getConnectionOutsideTransaction();
                }

                JdbcQueryHelper update = new JdbcQueryHelper(con, _uuidUpdate);
                update.setString(1, UuidFactory.createUuid());
                update.setId(2, id);
                update.execute();

                // This is an insurance policy to ensure that all the entries
                // in this table
                // associated with above attempt to update have a non null uuid
                // value

                JdbcQueryHelper confirm = new JdbcQueryHelper(con, _uuidSelect);
                confirm.setId(1, id);
                confirm.executeQuery();
                // Reading back catches the case where another writer set the uuid first; that
                // stored value is used rather than the generated one.
                uuid = confirm.getFirstString(null);
                if (StringUtil.isEmpty(uuid)) {
                    throw new PersistenceException("Failed to set/get uuid on " + _table + " for pk1 "
                            + id.toExternalString());
                }

                // if everything goes correct we set it on the learning object
                // too
                object.setUuid(uuid);
            } finally {
                // Only a connection taken outside the transaction is released here.
                if (con != null) {
                    connectionManager.releaseConnectionOutsideTransaction(con);
                }
            }
        } catch (PersistenceException | ConnectionNotAvailableException e) {
            LogServiceFactory.getInstance().logError("Error trying to persist a uuid for table " + _table, e);
            // Checked failures are logged and rethrown unchecked, so callers see no checked
            // exception.
            throw new PersistenceRuntimeException(e);
        }
    }

}
