/*
 * Stores ExtraInfo values in a CLOB column by converting between the object and its external
 * string form. Reading pulls the CLOB text from a result set and parses it with
 * ExtraInfo.fromExternalString; writing serialises with toExternalString and lets ClobMapping bind
 * the string. Both CallableStatement paths throw RuntimeException, so this mapping works only with
 * result-set reads and prepared-statement writes.
 */
package blackboard.portal.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.ExtraInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExtraInfoMapping extends ClobMapping
{

  public ExtraInfoMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    // The sixth ClobMapping argument is fixed to true for every ExtraInfo column.
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, true);
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException
  {
    // The container must be a DatabaseContainer, or the cast throws ClassCastException; its
    // BbDatabase is passed to DbUtil.getClob with the column name qualified by the table alias.
    return ExtraInfo.fromExternalString(DbUtil.getClob(((DatabaseContainer)container).getBbDatabase(), rst, getFullColumnName(strTableAlias), null));
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    // Any mapping set that reads ExtraInfo through stored-procedure output will fail here at run
    // time.
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException, PersistenceException
  {
    // obj must be a non-null ExtraInfo: another type fails the cast and null fails the
    // toExternalString call.
    return super.marshall(container, stmt, nStartPos, ((ExtraInfo)obj).toExternalString());
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos)
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }
}
