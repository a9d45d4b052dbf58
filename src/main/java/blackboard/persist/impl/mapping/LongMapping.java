/*
 * Maps a whole-number field to one BIGINT column. SQL NULL is read back as null rather than 0, and
 * a null field is written as a typed SQL NULL. Any Number is accepted on write and narrowed with
 * longValue. Each call uses one statement position.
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
 * Maps a {@code Long} field to one numeric column.
 */
public class LongMapping extends OneColumnMapping
{
  public LongMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException
  {
    Long value = rst.getLong( getFullColumnName( strTableAlias ) );
    // getLong returns 0 for NULL, so wasNull must be checked right after the read to tell a stored
    // zero from a missing value.
    return rst.wasNull() ? null : value;
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException
  {
    Long value = stmt.getLong( nStartPos );
    return stmt.wasNull() ? null : value;
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
  {
    if ( obj == null )
    {
      stmt.setNull( nStartPos, Types.BIGINT );
    }
    else
    {
      // Any Number is narrowed, e.g. a Double 2.9 is bound as 2.
      stmt.setLong( nStartPos, ( (Number) obj ).longValue() );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.BIGINT );
  }

  @Override
  protected Object convertToObject( String value )
  {
    // Long.valueOf rejects surrounding whitespace, so without the trim " 42 " would throw
    // NumberFormatException; null input fails with NullPointerException.
    return Long.valueOf( value.trim() );
  }

  @Override
  protected String convertToString( Object value )
  {
    return value.toString();
  }
}
