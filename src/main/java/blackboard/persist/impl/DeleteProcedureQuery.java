/*
 * Calls the stored procedure named after the map's table plus "_rm", passing the values of chosen
 * mapped fields. Each addParameter call registers input parameters and records the field name with
 * its value. marshallParams later walks the records in the same order and binds them from position
 * 1, so the order of addParameter calls sets the order of the bound values.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteProcedureQuery extends StoredProcedureQuery
{
  protected DbObjectMap _dbBbObjMap;

  protected List _parameterList = new ArrayList();

  /**
   * Represents a field of the object that will be deleted.
   */
  protected static class DeleteParameter
  {
    protected String _strName;
    protected Object _obj;

    public DeleteParameter(String strName, Object obj)
    {
      _strName = strName;
      _obj = obj;
    }
  }

  /**
   * Constructor
   */
  public DeleteProcedureQuery(DbObjectMap map)
  {
    // For a table named users, the procedure called is users_rm.
    super(map.getTableName() + "_rm");

    _dbBbObjMap = map;
  }

  /**
   * Add a field to the stored procedure.
   */
  public void addParameter(String strName, Object obj)
  {
    addParameter(strName, null, obj);
  }

  /**
   * Add a field to the stored procedure.
   */
  public void addParameter(String strName, String strOverride, Object obj)
  {
    String[] aColumns = _dbBbObjMap.getMapping(strName).getColumns();

    if (strOverride != null)
    {
      // An override replaces exactly one column name, so a multi-column mapping is rejected before
      // any parameter or value is recorded.
      if (aColumns.length != 1)
      {
        throw new RuntimeException("An override value can only be specified for single column mappings.");
      }
      else
      {
        addInputParameter(strOverride);
      }
    }
    else
    {
      for (String column : aColumns)
      {
        // A column named pk1, in any case, is registered under the parameter name p1; every other
        // column keeps its own name.
        if (column.equalsIgnoreCase("pk1"))
        {
          addInputParameter("p1");
        }
        else
        {
          addInputParameter(column);
        }
      }
    }

    _parameterList.add(new DeleteParameter(strName, obj));
  }

  /**
   * Pass the parameters to the database.
   */
  protected void marshallParams(CallableStatement stmt)  throws SQLException, PersistenceException
  {
    DeleteParameter param;
    Mapping          mapping;

    int nStartPos = 1;

    Iterator iter = _parameterList.iterator();
    while (iter.hasNext())
    {
      param = (DeleteParameter) iter.next();
      mapping = _dbBbObjMap.getMapping(param._strName);

      // marshall returns how many positions it filled; for example, a two-column mapping bound at
      // position 1 moves the next start to 3.
      nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, param._obj);
    }
  }
}
