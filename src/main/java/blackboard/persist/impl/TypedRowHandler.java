package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specialized {@code RowHandler} interface which allows the return value of
 * processRow to be typed, as opposed to the default {@code Object} that is used
 * in the base interface.
 * 
 * @param <T>
 *          the return type of processRow
 * 
 */
public interface TypedRowHandler<T> extends RowHandler {
    /**
     * Jdbc ResultSet row processing implementation.
     *
     * @param rst The current recordset row.
     * @param queryContext to allow direct jdbc history scrolling queries to be
     *          used
     * @return A "row" object.
     * 
     * @throws java.sql.SQLException If a data source access error occurs.
     * @throws blackboard.persist.PersistenceException if a persistence error occurs.
     */
    @Override
    public T processRow(SelectQuery queryContext, ResultSet rst) throws SQLException, PersistenceException;
}
