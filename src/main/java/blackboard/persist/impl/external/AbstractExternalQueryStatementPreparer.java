/*
 * Base statement preparer that takes its SQL text and parameter binding from an
 * ExternalQueryHelper supplied at construction. Subclasses override bind to add their own
 * parameters and reach the same helper through getHelper.
 */
package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StatementPreparer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class AbstractExternalQueryStatementPreparer implements StatementPreparer
{

    private final ExternalQueryHelper _helper;

    public AbstractExternalQueryStatementPreparer(ExternalQueryHelper helper)
    {
        _helper = helper;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.StatementPreparer#prepare(java.sql.Connection, java.lang.String)
     */
    @Override
    public PreparedStatement prepare(Connection con, String sql) throws SQLException, PersistenceException
    {
        // The statement is prepared with the connection's default options and nothing else.
        return con.prepareStatement(sql);
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.StatementPreparer#getSql()
     */
    @Override
    public String getSql() throws PersistenceException
    {
        return _helper.getSql();
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.StatementPreparer#bind(java.sql.PreparedStatement, int)
     */
    @Override
    public int bind(PreparedStatement stmt, int startIndex) throws SQLException, PersistenceException
    {
        // The index the helper returns is passed through unchanged to the caller.
        return _helper.bind(stmt, startIndex);
    }

    /**
     * @return the helper
     */
    protected ExternalQueryHelper getHelper()
    {
        return _helper;
    }

}
