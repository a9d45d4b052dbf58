/*
 * Writes the mapped object by updating first and, only when the update changes no rows, inserting
 * it on the same connection, so the row count reported afterwards comes from whichever statement
 * did the work.
 */
package blackboard.persist.impl;

import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.SQLException;

public class UpdateOrInsertQuery extends UpdateQuery {

    /**
     * @param map
     * @param obj
     */
    public UpdateOrInsertQuery(DbObjectMap map, Object obj) {
        super(map, obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doExecute(Connection con) throws KeyNotFoundException, SQLException,
            PersistenceException {
        super.doExecute(con);
        // Zero modified rows means no existing row matched the update, so the object is inserted
        // instead.
        if (getRowsModified() == 0) {
            doInsert(con);
        }
    }

    /**
     * @param con
     * @throws PersistenceException
     * @throws SQLException
     */
    protected void doInsert(Connection con) throws PersistenceException, SQLException {
        final InsertQuery insert = new InsertQuery(getDbObjectMap(), getObject());
        insert.init(getBbDatabase(), getContainer());
        try {
            insert.executeQuery(con);
            // Overwrites the update's zero so getRowsModified reports the insert's count.
            _nRowsModified = insert.getRowsModified();
        } catch (ConnectionNotAvailableException err) {
            // The insert runs on the caller's connection, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException("The connection is passed in.", err);
        }
    }

}
