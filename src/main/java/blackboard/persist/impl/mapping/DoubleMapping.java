/*
 * Maps a numeric field to one DOUBLE column. SQL NULL is read back as null rather than 0.0, and a
 * null field is written as a typed SQL NULL. Any Number is accepted on write and converted with
 * doubleValue. Each call uses one statement position.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a {@code Double} field to one numeric column.
 */
public class DoubleMapping extends OneColumnMapping
{
  public DoubleMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException
  {
    Double value = rst.getDouble( getFullColumnName( strTableAlias ) );
    // getDouble returns 0.0 for NULL, so wasNull has to be checked right after the read to tell a
    // stored zero from a missing value.
    return rst.wasNull() ? null : value;
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException
  {
    Double value = stmt.getDouble( nStartPos );
    // The same NULL check applies to an output parameter registered as DOUBLE.
    return stmt.wasNull() ? null : value;
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
  {
    if ( obj == null )
    {
      stmt.setNull( nStartPos, Types.DOUBLE );
    }
    else
    {
      // Any Number works; e.g. an Integer 3 is bound as 3.0.
      stmt.setDouble( nStartPos, ( (Number) obj ).doubleValue() );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.DOUBLE );
  }

  @Override
  protected Object convertToObject( String value )
  {
    // A null value fails with NullPointerException, and non-numeric text fails with
    // NumberFormatException.
    return Double.valueOf( value.trim() );
  }

  @Override
  protected String convertToString( Object value )
  {
    return value.toString();
  }
}
