/*
 * A modification query whose statement, object maps, parameter values and template variables are
 * all held by an ExternalQueryHelper. The helper is built from a query name and a Velocity engine.
 * Each ExternalQuery method forwards to that helper, so the helper alone decides the statement
 * this query runs.
 */
package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.velocity.app.VelocityEngine;

public class ExternalModificationQuery extends ModificationQuery implements ExternalQuery
{
    private final ExternalQueryHelper _helper;

    public ExternalModificationQuery(String queryName, VelocityEngine engine)
    {
        super();
        // The helper receives this query itself, so it can only be built here in the constructor,
        // after super() has run.
        _helper = new ExternalQueryHelper(queryName, engine, this);
    }

    @Override
    public Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
        // The statement comes from the helper, which combines the named query with the maps,
        // values and any preparer set on it.
        return _helper.prepareStatement(con);
    }

    @Override
    public void addMap(DbObjectMap map)
    {
        _helper.addMap(map);
    }

    @Override
    public void addMap(DbObjectMap map, Object obj)
    {
        _helper.addMap(map, obj);
    }

    @Override
    @Deprecated
    public void setValue(String paramName, String value)
    {
        // The deprecated String overload goes to the helper's String overload, not to the Object
        // one.
        _helper.setValue(paramName, value);
    }

    @Override
    public void setValue(String paramName, Object value)
    {
        _helper.setValue(paramName, value);
    }

    @Override
    public void setVariable(String variableName, Object value)
    {
        _helper.setVariable(variableName, value);
    }

    /**
     * @return the helper
     */
    @Override
    public ExternalQueryHelper getHelper()
    {
        return _helper;
    }

    /**
     * @param statementPreparer the statementPreparer to set
     */
    @Override
    public void setStatementPreparer(StatementPreparer statementPreparer)
    {
        // The preparer is stored on the helper, which uses it when prepareStatement is called.
        _helper.setStatementPreparer(statementPreparer);
    }

}
