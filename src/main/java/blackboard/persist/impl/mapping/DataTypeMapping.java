/*
 * Stores a DataType as its name in one VARCHAR column. Reads turn a non-null string into a new
 * DataType, and writes bind the name or a typed SQL NULL. Every read and write uses exactly one
 * statement position.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a {@link DataType} to a column holding its name.
 */
public class DataTypeMapping extends OneColumnMapping
{
  public DataTypeMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException
  {
    // The column is read by its alias-qualified name, and a NULL column gives null rather than a
    // DataType.
    return convertToObject( rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException
  {
    // Reads the output parameter that registerOutParameter declared as VARCHAR at the same
    // position.
    return convertToObject( stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
  {
    if ( obj == null )
    {
      stmt.setNull( nStartPos, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos, convertToString( obj ) );
    }
    // One position is used, so the caller binds the next mapping at nStartPos + 1.
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.VARCHAR );
  }

  @Override
  protected Object convertToObject( String value )
  {
    return value == null ? null : new DataType( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    // Expects a DataType; any other non-null value fails the cast with ClassCastException.
    return ( (DataType) value ).getName();
  }
}
