/*
 * Calls a stored procedure whose input parameters are each described by a mapping and a value.
 * Each added parameter registers the mapping's first column with the base query and records the
 * pair for later binding.
 */
package blackboard.platform.security.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SimpleProcedureQuery extends StoredProcedureQuery
{
  private final List<Parameter> _params = new ArrayList<Parameter>();

  public SimpleProcedureQuery(String procedure)
  {
    super(procedure);
  }

  public void addInputParameter(Mapping mapping, Object value)
  {
    super.addInputParameter(mapping.getColumns()[0]);
    _params.add(new Parameter(mapping, value));
  }

  protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
  {
    // Values are bound from position 1 in the order addInputParameter was called, so callers must
    // add them in the procedure's argument order.
    int i = 1;
    for(Parameter p : _params)
      p._mapping.marshall(_container, stmt, i++, p._value);
  }

  private static class Parameter
  {
    final Mapping _mapping;
    final Object _value;
    private Parameter(Mapping mapping, Object value) { _mapping = mapping; _value = value; }
  }
}
