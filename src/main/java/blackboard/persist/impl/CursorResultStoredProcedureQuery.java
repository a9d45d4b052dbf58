package blackboard.persist.impl;

import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import com.google.common.base.Preconditions;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * This class extends the basic stored procedure query and writes the necessary boilerplate code for executing
 * stored procedures that return cursors.  &nbsp; This particular implementation is best suited for procedures
 * that have only a single cursor parameter.
 * <p>
 * It's expected that subclasses setup the query name, parameters, and mapping cursor results to their own 
 * data types.
 */
public abstract class CursorResultStoredProcedureQuery
  extends StoredProcedureQuery
{
  /* instance members */
  protected final String _cursorName;
  protected boolean _disableAutoCommit = false;
  

  protected CursorResultStoredProcedureQuery(String strProcedureName
                                           , String cursorName)
  {
    this(strProcedureName, cursorName, new String[0]);
  }
  
  protected CursorResultStoredProcedureQuery(String strProcedureName
                                           , String cursorName
                                           , String[] inParameters)
  {
    this(strProcedureName, cursorName, Arrays.asList(inParameters));
  }

  protected CursorResultStoredProcedureQuery(String strProcedureName
                                           , String cursorName
                                           , List<String> inParameterList)
  {
    super(strProcedureName, inParameterList);
    _cursorName = cursorName;
    addOutputParameter(_cursorName);
  }

  @Override
  @SuppressWarnings("resource")
  protected Statement prepareStatement(Connection con) throws SQLException
  {
    Preconditions.checkNotNull(con);
    
    // Autocommit is switched off only if it was on, and the flag records that so doExecute
    // restores it.
    if (con.getAutoCommit())
    {
      con.setAutoCommit(false);
      _disableAutoCommit = true;
    }
    
    return con.prepareCall(getSql());
  }
  
  @Override
  protected final void marshallParams(CallableStatement stmt) throws SQLException
  {
    marshallInputParams(stmt);
    // The cursor out parameter is registered only when results are not read as a plain result set.
    if (!getUseResultSet())
    {
      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      stmt.registerOutParameter(getColumnPosition(_cursorName), functions.getCursorSqlType());
    }
  }

  /**
   * Subclasses must implement this method to marshall each of the inbound parameters.
   */
  protected abstract void marshallInputParams(CallableStatement stmt) throws SQLException;

  @Override
  protected void doExecute(Connection con)
    throws KeyNotFoundException, SQLException, PersistenceException
  {
    Preconditions.checkNotNull(con);
    
    try
    {
      super.doExecute(con); /* super does all the actual work */
    }
    finally
    {
      // Restores autocommit in finally, so it is turned back on even when execution fails.
      if (_disableAutoCommit)
        con.setAutoCommit(true);
    }
  }
  
  @Override
  public final void processResults(CallableStatement stmt)
    throws SQLException, PersistenceException
  {
    ResultSet rst = (ResultSet)stmt.getObject(getColumnPosition(_cursorName));
    // Only the first row is advanced here; processResults(rst) is handed the cursor already on
    // that row, and an empty cursor is skipped.
    if (rst.next())
    {
      processResults(rst);
    }
    // The cursor is closed only on the normal path; an exception from processResults leaves it
    // open.
    DbUtil.close(rst);
  }
}
