package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import com.google.common.collect.Lists;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StoredProcedureQuery extends Query
{
  protected String _strProcedureName;
  protected final List<Parameter> _outParameterList = new ArrayList<Parameter>(); // output parameters
  /**
   * Positions are 1-based: the first input parameter is at position 1.
   */
  protected final Map<String, Integer> _parameterMap = new HashMap<String, Integer>(); // paramName -> bind position
  /**
   * This list only gains output parameters in init, and only when output does not come through a
   * result set.
   */
  private final List<Parameter> _parameterList = new ArrayList<Parameter>(); // holds the original order of input and output params

  protected Boolean _bUseResultSet;
  protected Boolean _hasReturnValue = false;

  private boolean _outputParamsAdded = false;

  protected static final class Parameter
  {
    public final String _strName;
    protected final boolean _bIsOutput;

    protected Parameter(final String strName, final boolean bIsOutput)
    {
      _strName = strName;
      _bIsOutput = bIsOutput;
    }

    @Override
    public String toString()
    {
      return String.format("(%s; isOutput=%b)", _strName, _bIsOutput);
    }
  }

  /**
   *
   * @param strProcedureName
   */
  protected StoredProcedureQuery(final String strProcedureName)
  {
    _strProcedureName = strProcedureName;
  }

  /**
   * @param strProcedureName
   * @param inParameters
   */
  protected StoredProcedureQuery(final String strProcedureName, final String[] inParameters)
  {
    this(strProcedureName, inParameters, new String[] {});
  }

  /**
   * @param strProcedureName
   * @param inParameters
   * @param outParameters
   */
  protected StoredProcedureQuery(final String strProcedureName, final String[] inParameters, final String[] outParameters)
  {
    this(strProcedureName, Arrays.asList(inParameters), Arrays.asList(outParameters));
  }

  /**
   * @param strProcedureName
   * @param inParameterList
   */
  protected StoredProcedureQuery(final String strProcedureName, final List<String> inParameterList)
  {
    this(strProcedureName, inParameterList, new ArrayList<String>());
  }

  /**
   * @param strProcedureName
   * @param inParameterList
   * @param outParameterList
   */
  protected StoredProcedureQuery(final String strProcedureName, final List<String> inParameterList, final List<String> outParameterList)
  {
    _strProcedureName = strProcedureName;

    for(int i = 0; i < inParameterList.size(); i++)
    {
      final String str = inParameterList.get(i);
      _parameterList.add(new Parameter(str, false));
      // Input positions follow list order; a repeated name keeps the later position in the map but
      // still takes two slots.
      _parameterMap.put(str, Integer.valueOf(i + 1));
    }

    for(int i = 0; i < outParameterList.size(); i++)
    {
      final String str = outParameterList.get(i);
      _outParameterList.add(new Parameter(str, true));
    }
  }

  /**
   * Adds the initialized output parameters into the parameter map as well. All input parameters are already added.
   *
   * @param bbDatabase
   *          DB to bind to
   * @param container
   */
  @Override
  public final void init(final BbDatabase bbDatabase, final Container container)
  {
    super.init(bbDatabase, container);
    // The flag stops a repeated init from appending the output parameters twice.
    if(!_outputParamsAdded && !getUseResultSet())
    {
      // Output parameters are bound after all input parameters.
      int nIndex = _parameterList.size() + 1;
      Parameter param = null;
      for(int i = 0; i < _outParameterList.size(); i++)
      {
        param = _outParameterList.get(i);
        _parameterList.add(param);
        _parameterMap.put(param._strName, Integer.valueOf(nIndex++));
      }

      _outputParamsAdded = true;
    }
  }

  /**
   * Returns true if the database type requires a result set for procedure output.
   *
   * @return
   */
  public boolean getUseResultSet()
  {
    // Resolved lazily and cached, because the database type is known only after init.
    if(_bUseResultSet == null)
    {
      final BbDatabase bbDatabase = getBbDatabase();
      if(bbDatabase == null)
      {
        // the database is not set until init has been called
        throw new java.lang.RuntimeException("Unable to make output type determination for query yet.");
      }

      final DbTypeFunctions dbTypeFunctions = bbDatabase.getType().getFunctions();
      _bUseResultSet = Boolean.valueOf(dbTypeFunctions.requiresResultSetForProcedureOutput());
    }

    return _bUseResultSet.booleanValue();
  }

  public void setHasReturnValue(final boolean hasReturnValue)
  {
    _hasReturnValue = hasReturnValue;
  }

  /**
   * Adds an input parameter at the next bind position.
   *
   * @param strInputParameter
   */
  public final void addInputParameter(final String strInputParameter)
  {
    _parameterList.add(new Parameter(strInputParameter, false));
    // The position is the new list size, so an input added after init falls after any outputs
    // already placed there.
    _parameterMap.put(strInputParameter, Integer.valueOf(_parameterList.size()));
  }

  /**
   *
   * @param strOutputParameter
   */
  public final void addOutputParameter(final String strOutputParameter)
  {
    // Outputs added after init are never placed in the parameter list or map, because init adds
    // them only once.
    _outParameterList.add(new Parameter(strOutputParameter, true));
  }

  protected final CallableStatement getStatement()
  {
    return (CallableStatement)getStatementHandle();
  }

  /**
   * Prepare the Callable statement.
   */
  @Override
  protected Statement prepareStatement(final Connection con) throws SQLException
  {
    return con.prepareCall(getSql());
  }

  /**
   * @param con
   *          Database connection
   * @throws KeyNotFoundException
   * @throws SQLException
   */
  @Override
  protected void doExecute(final Connection con) throws KeyNotFoundException, SQLException, PersistenceException
  {
    ResultSet rst = null;
    final CallableStatement stmt = getStatement();
    marshallParams(stmt);
    // With no outputs and no return value, the statement is only executed and nothing is
    // processed.
    if(_outParameterList.size() == 0 && !_hasReturnValue)
    {
      stmt.execute();
    }
    else
    {
      if(!getUseResultSet() && !_hasReturnValue)
      {
        stmt.execute();
        processResults(stmt);
      }
      else
      {
        // Results come back through a result set when the database requires it or a return value is expected.
        rst = stmt.executeQuery();
        try
        {
          // Only the first row is processed; an empty result set skips processing entirely.
          if(rst != null && rst.next())
          {
            processResults(rst);
          }
        }
        finally
        {
          DbUtil.close(rst);
        }
      }
    }
  }

  protected final String getSql()
  {
    final List<String> inputParameters = Lists.newArrayList();
    final List<String> outputParameters = Lists.newArrayList();
    for(final Parameter parameter : _parameterList)
    {
      if(parameter._bIsOutput)
      {
        outputParameters.add(parameter._strName);
      }
      else
      {
        inputParameters.add(parameter._strName);
      }
    }

    final DbTypeFunctions dbTypeFunctions = getBbDatabase().getType().getFunctions();
    // Outputs are declared as call parameters only when they are not returned through a result
    // set.
    return dbTypeFunctions.executeProcedure(_strProcedureName, inputParameters, outputParameters, !getUseResultSet());
  }

  /**
   * Marshall in the needed IN parameters for the query.
   *
   * @param stmt
   *          Callable statement to marshall into
   * @throws PersistenceException
   * @throws SQLException
   */
  protected abstract void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException;

  /**
   * Process the output parameters.
   *
   * @param stmt
   *          finished statement
   * @throws PersistenceException
   * @throws SQLException
   */
  public void processResults(final CallableStatement stmt) throws PersistenceException, SQLException
  {
  }

  /**
   * Process the output parameters from a result set.
   *
   * @param rst
   *          result set positioned on the first row
   * @throws PersistenceException
   */
  public void processResults(final ResultSet rst) throws SQLException, PersistenceException
  {
  }

  /**
   * @param strColumnName
   * @return the bind position of the parameter, or -1 if unknown
   */
  public final int getColumnPosition(final String strColumnName)
  {
    final Integer columnValue = _parameterMap.get(strColumnName);
    if(columnValue == null)
    {
      // Unknown names, including output parameters not yet placed by init, return -1 rather than
      // throwing.
      return -1;
    }
    return columnValue.intValue();
  }
}
