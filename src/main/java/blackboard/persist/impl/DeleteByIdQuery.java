/*
 * Deletes one row identified by an Id, either by calling a stored procedure that takes the id as
 * its only argument or by running a plain DELETE against a table and key column. The constructor
 * used picks the mode; prepareStatement checks the id against the container and binds it at
 * position 1.
 */
package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DeleteByIdQuery extends ModificationQuery
{
  public DeleteByIdQuery(String strProcName, Id id)
  {
    _strName = strProcName;
    _id = id;
  }

  public DeleteByIdQuery(String strTableName, String strKeyName, Id id)
  {
    _strName = strTableName;
    _strKeyName = strKeyName;
    _id = id;
    _bUseProc = false;
  }

  public DeleteByIdQuery(DbObjectMap map, String strKeyName, Id id)
  {
    // Uses the first column of the named mapping as the key, so a mapping on columns {pk1} gives
    // DELETE FROM table WHERE pk1 = ?.
    this(map.getTableName(), map.getMapping(strKeyName).getColumns()[0], id);
  }

  @Override
  public Statement prepareStatement(Connection con)
    throws KeyNotFoundException, SQLException
  {
    // The check runs before any statement is prepared, so an invalid id never reaches the
    // database.
    if (! getContainer().isValidId(_id) )
    {
      throw new KeyNotFoundException("Provided id is not valid for the current container: " + _id);
    }

    PreparedStatement stmt = null;

    if (_bUseProc)
    {
      stmt = con.prepareCall("{call " + _strName  + "( ? )}");
    }
    else
    {
      stmt = con.prepareStatement("DELETE FROM " + _strName  + " WHERE " + _strKeyName + " = ?");
    }

    Bb5Util.setId(stmt, 1, _id);

    return stmt;
  }

  private String _strName = null;
  private String _strKeyName = null;
  private Id _id = null;
  private boolean _bUseProc = true;
}
