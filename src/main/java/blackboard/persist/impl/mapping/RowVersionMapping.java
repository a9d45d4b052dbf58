/*
 * Maps a RowVersion to a single BIGINT column, read as a long with SQL NULL turned into null.
 * Writing accepts a RowVersion or any Number. The XML text form uses the RowVersion(String)
 * constructor and toString. The column is input on both insert and update and is never part of the
 * primary key.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.RowVersion;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a {@link RowVersion} to a numeric column; a versioned mapping is raised by every update and checked by it
 * (optimistic locking).
 */
public class RowVersionMapping extends OneColumnMapping
{
  private final boolean _versioned;

  public RowVersionMapping( String strName, String strColumnName, boolean versioned )
  {
    super( strName, strColumnName, Use.INPUT, Use.INPUT, false );
    _versioned = versioned;
  }

  @Override
  public boolean isVersioned()
  {
    // Returns the flag given to the constructor.
    return _versioned;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException
  {
    // getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
    // value.
    long value = rst.getLong( getFullColumnName( strTableAlias ) );
    return rst.wasNull() ? null : new RowVersion( value );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException
  {
    long value = stmt.getLong( nStartPos );
    return stmt.wasNull() ? null : new RowVersion( value );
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
      // A value that is neither a RowVersion nor a Number throws ClassCastException.
      stmt.setLong( nStartPos, obj instanceof RowVersion ? ( (RowVersion) obj ).getValue() : ( (Number) obj ).longValue() );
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
    // Reading text back depends on RowVersion(String) accepting what convertToString produced with
    // toString.
    return new RowVersion( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    return value.toString();
  }
}
