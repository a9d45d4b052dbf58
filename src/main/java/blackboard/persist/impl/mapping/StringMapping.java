/*
 * Maps one field to one string column. Reads return null when the column is SQL NULL, and writes
 * unwrap a StringWrapper before binding the value. The value is bound as a national-character
 * string only when the constructor's multi-byte flag is set, and each write takes exactly one
 * parameter slot. Reading or registering output through a CallableStatement throws instead.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.StringWrapper;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StringMapping extends OneColumnMapping implements IDbStringMapping
{

  public StringMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public StringMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey, boolean bIsMultiByte)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    // This flag picks setNString over setString in marshall and is what isNString reports; the
    // five-argument constructor leaves it false.
    _bForceMultiByte = bIsMultiByte;
  }

  /**
   * Returns the column value, or null if the column is SQL NULL.
   */
  public Object unmarshall(Container c, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    String str = DbUtil.getString(rst, getFullColumnName(strTableAlias), null);
    // wasNull is only meaningful after the read, so it is checked here to turn an SQL NULL into a
    // Java null whatever getString returned.
    return (!rst.wasNull() ? str : null);
  }

  public Object unmarshall(Container c, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    if (obj instanceof StringWrapper)
    {
      // Unwrapping here lets the String casts below accept either a plain String or a
      // StringWrapper.
      obj = ((StringWrapper)obj).getValue();
    }
    if (_bForceMultiByte)
    {
      // This branch needs the container to be a DatabaseContainer, because the database is fetched
      // from it for the national-character binding.
      DbUtil.setNString(((DatabaseContainer)container).getBbDatabase(), stmt, nStartPos, (String)obj);
    } else
    {
      DbUtil.setString(stmt, nStartPos, (String)obj);
    }
    // One placeholder is consumed, so the caller's next mapping starts at nStartPos + 1.
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  public boolean isNString()
  {
    return (_bForceMultiByte);
  }

  protected Object convertToObject(String strValue)
  {
    return strValue;
  }

  protected String convertToString(Object obj)
  {
    return (String)obj;
  }

  private boolean _bForceMultiByte = false;

}
