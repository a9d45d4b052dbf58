/*
 * Maps a Mask to a single integer column. Reading wraps the column's integer in a new Mask, and
 * writing binds getMaskValue() to one statement parameter. The string converters make the same
 * round trip through decimal text. Both CallableStatement paths throw RuntimeException, so only
 * ResultSet reads and PreparedStatement writes are supported.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Mask;
import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.OneColumnMapping;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MaskMapping extends OneColumnMapping
{
  public MaskMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException 
  {
    try
    {
      // If DbUtil.getInteger raises ConstraintViolationException, the mask becomes 0 instead of
      // the error propagating.
      return new Mask(DbUtil.getInteger(rst, getFullColumnName(strTableAlias)));
    }
    catch(ConstraintViolationException cve)
    {
      return new Mask(0);
    }
  }
  
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet"); //$NON-NLS-1$
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    DbUtil.setInteger(stmt, nStartPos, ((Mask)obj).getMaskValue());
    // Returns the number of parameter slots used, which is one for the single column.
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos)
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet"); //$NON-NLS-1$
  }
  
  protected Object convertToObject(String value)
  {
    // Integer.parseInt throws NumberFormatException on non-numeric text: "12" gives Mask(12), but
    // "abc" fails.
    return new Mask(Integer.parseInt(value));
  }
  
  protected String convertToString(Object value)
  {
    Mask m = (Mask)value;
    // This is the inverse of convertToObject, so Mask(12) becomes "12".
    return Integer.toString(m.getMaskValue());
  }
}
