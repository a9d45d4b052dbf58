package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.velocity.app.VelocityEngine;

/**
 * Convenience class for building up parameters. The velocity hooks can load up parameters, but they
 * must exist.  As an alternative, this class may be used to pass around a fully processed sql
 * statement.
 */
public class ExternalSql implements ExternalQuery
{
  private final ExternalQueryHelper _helper;

  /**
   * Creates the ExternalSql with name of the template and the engine to use
   * in processing.
   * @param queryName the name of the template
   * @param engine an engine to use to processes the template
   */
  ExternalSql(String queryName, VelocityEngine engine) {
    // The placeholder query exists only to own the helper; prepareStatement and doExecute throw,
    // so this instance cannot run itself.
    _helper = new ExternalQueryHelper(queryName, engine, new Query() {

      @Override
      protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
        throw new RuntimeException("Not implemented");
      }

      @Override
      protected void doExecute(Connection con) throws SQLException, PersistenceException {
        throw new RuntimeException("Not implemented");
      }

    });
  }

  /**
   * Retrieves the processed SQL of the template.
   */
  public String getSql()
      throws PersistenceException
  {
    return _helper.getSql();
  }

  public PreparedStatement prepareStatement(Connection con)
      throws PersistenceException, SQLException
  {
    // The limit path calls getBbDatabase() on the placeholder query, so setting limits here
    // depends on what that call returns.
    return _helper.prepareStatement(con);
  }

  public int bind(PreparedStatement stmt)
      throws PersistenceException, SQLException
  {
    // Binding relies on parameters collected by a previous getSql() or prepareStatement() call;
    // before that the list is empty.
    return _helper.bind(stmt);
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
  public void setValue(String paramName,
                       Object value)
  {
    _helper.setValue(paramName, value);
  }

  /**
   * Adds a parameter, that sql template may reference, into the context.
   */
  @Override
  @Deprecated
  public void setValue(final String paramName, final String value)
  {
    _helper.setValue(paramName, value);
  }

  @Override
  public void setVariable(String variableName,
                          Object value)
  {
    _helper.setVariable(variableName, value);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.external.ExternalQuery#getHelper()
   */
  @Override
  public ExternalQueryHelper getHelper()
  {
    return _helper;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.external.ExternalQuery#setStatementPreparer(blackboard.persist.impl.StatementPreparer)
   */
  @Override
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _helper.setStatementPreparer(statementPreparer);
  }
}
