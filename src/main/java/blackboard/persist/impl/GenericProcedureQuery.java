/*
 * Runs a named stored procedure built from a map's insert settings and carries output values back
 * onto the mapped object. The public constructor turns each column of an INPUT mapping into an
 * input parameter and each column of an OUTPUT mapping into an output parameter, skipping NONE.
 * marshallParams hands the object to the map's marshaller in Insert mode. After execution,
 * processResults copies every OUTPUT mapping's value onto the object, read from either the
 * callable statement or a result set. The protected constructor leaves the map and object null.
 */
package blackboard.persist.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class GenericProcedureQuery extends StoredProcedureQuery
{
  protected DbObjectMap _dbBbObjMap = null;

  protected Object _obj = null;

  /**
   * Constructor
   */
  protected GenericProcedureQuery(String strProcedureName)
  {
    super(strProcedureName);
  }

  /**
   * Constructor
   */
  public GenericProcedureQuery(DbObjectMap map, Object obj, String procedureName)
  {
    super(procedureName);

    List<Mapping> list = map.getMappingList();
    Mapping       mapping = null;
    Mapping.Use        use = null;
    String[]      aColumns = null;

    // Set up the parameters for the stored procedure.
    Iterator<Mapping> i = list.iterator();

    while (i.hasNext())
    {
      mapping = i.next();

      use = mapping.getInsertUse();

      if (use == Mapping.Use.NONE) continue;

      aColumns = mapping.getColumns();

      for (String column : aColumns)
      {
        // Any other use value throws here, before the map and object are stored.
        if (use == Mapping.Use.INPUT)       addInputParameter(column);
        else if (use == Mapping.Use.OUTPUT) addOutputParameter(column);
        else throw new RuntimeException("Invalid mapping use value: " + use.toString());
      }
    }

    _dbBbObjMap = map;
    _obj = obj;
  }

  /**
   * Handles the marshalling of all input parameters
   */
  protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
  {
    DbMarshaller marshaller = _dbBbObjMap.getMarshaller();
    // The marshaller is initialised with this container and statement before marshalling, so
    // values go into this call.
    marshaller.init(_container, stmt);

    marshaller.marshall(_obj, _parameterMap, DbMarshaller.Type.Insert);
  }

  /**
   * Handles all of the output values returned by the stored procedure.
   *
   * @throws PersistenceException
   * @throws SQLException
   */
  public void processResults(CallableStatement stmt) throws SQLException, PersistenceException
  {
    List<Mapping> list = _dbBbObjMap.getMappingList();
    Mapping mapping = null;
    Object  obj = null;

    Iterator<Mapping> i = list.iterator();

    while (i.hasNext())
    {
      mapping = i.next();

      if (mapping.getInsertUse() == Mapping.Use.OUTPUT)
      {
        // Only the first column's parameter position is looked up, so an OUTPUT mapping is read
        // from that single position.
        obj = mapping.unmarshall(getContainer(), stmt, getColumnPosition(mapping.getColumns()[0]));
        _dbBbObjMap.setTargetValue(_obj, mapping.getName(), obj);
      }
    }
  }

  @Override
  public void processResults(ResultSet rst) throws SQLException, PersistenceException
  {
    List<Mapping> list = _dbBbObjMap.getMappingList();
    Object  obj = null;

    for (Mapping mapping : list)
    {
      if (mapping.getInsertUse() == Mapping.Use.OUTPUT)
      {
        // No table alias is passed, so output columns are read from the current result set row as
        // they are named.
        obj = mapping.unmarshall(getContainer(), rst, null);
        _dbBbObjMap.setTargetValue(_obj, mapping.getName(), obj);
      }
    }
  }

  protected void doExecute(Connection con) throws KeyNotFoundException,SQLException, PersistenceException
  {
    super.doExecute(con);
  }
}
