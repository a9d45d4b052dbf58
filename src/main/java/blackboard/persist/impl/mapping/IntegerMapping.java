/*
 * Maps one nullable integer column. Reading checks wasNull after getInt so that SQL NULL comes
 * back as null instead of 0. Writing hands the value to DbUtil.setInteger and uses one statement
 * position. XML text is parsed with XmlUtil.parseInteger and written with toString. Both
 * CallableStatement operations throw a RuntimeException.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IntegerMapping extends OneColumnMapping
{
  public IntegerMapping(String strName, String strColumnName,
    Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException
  {
    int number = rst.getInt(getFullColumnName(strTableAlias));
    // getInt returns 0 for SQL NULL, so wasNull is the only way to tell a stored 0 from a missing
    // value.
    if (!rst.wasNull())
    {
      return (number);
    }
    else
    {
      return (null);
    }
  }

  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    // TODO Implement this
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet"); 
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException
  {
    DbUtil.setInteger(stmt, nStartPos, (Integer) obj);
    // One position is used, so the caller's next parameter goes at nStartPos + 1.
    return(1);
  }

  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    // TODO Implement this
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet"); 
  }
  
  @Override
  protected Object convertToObject(String value)
  {
    return(XmlUtil.parseInteger(value));
  }

  @Override
  protected String convertToString(Object value)
  {
    return(value.toString());
  }
}
