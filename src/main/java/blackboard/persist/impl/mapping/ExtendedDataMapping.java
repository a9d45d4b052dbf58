/*
 * Stores an ExtendedData's key/value pairs in one VARCHAR column as properties-file lines and
 * reads them back with Properties.load. An empty ExtendedData is written as SQL NULL, and a NULL
 * column reads back as an empty ExtendedData, so null and empty end up the same after a round
 * trip.
 */
package blackboard.persist.impl.mapping;

import blackboard.data.ExtendedData;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;

/**
 * Maps {@link ExtendedData} to one text column, written in the properties file format.
 */
public class ExtendedDataMapping extends OneColumnMapping
{
  public ExtendedDataMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, false );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException
  {
    return convertToObject( rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException
  {
    return convertToObject( stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
  {
    // A null field and an empty ExtendedData both give null text here, and so an SQL NULL.
    String text = obj == null ? null : convertToString( obj );
    if ( text == null )
    {
      stmt.setNull( nStartPos, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos, text );
    }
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
    ExtendedData data = new ExtendedData();
    if ( value != null )
    {
      Properties props = new Properties();
      try
      {
        props.load( new StringReader( value ) );
      }
      catch ( IOException e )
      {
        throw new IllegalArgumentException( e );
      }
      // Escapes in the stored text are undone by load, and stringPropertyNames gives each key
      // once.
      for ( String key : props.stringPropertyNames() )
      {
        data.setValue( key, props.getProperty( key ) );
      }
    }
    return data;
  }

  @Override
  protected String convertToString( Object value )
  {
    ExtendedData data = (ExtendedData) value;
    if ( data.size() == 0 )
    {
      return null;
    }
    // Each pair goes through its own Properties.store, so keys and values get properties escaping
    // (e.g. key "a b" with value "x" is written "a\ b=x"); pairs follow the order of the map's
    // entry set.
    StringBuilder text = new StringBuilder();
    for ( Map.Entry<String, String> e : data.getValues().entrySet() )
    {
      Properties one = new Properties();
      // Properties cannot hold null, so a null value is stored as "" and reads back as "" rather
      // than null.
      one.setProperty( e.getKey(), e.getValue() == null ? "" : e.getValue() );
      StringWriter w = new StringWriter();
      try
      {
        one.store( w, null );
      }
      catch ( IOException ex )
      {
        throw new IllegalStateException( ex );
      }
      // store also writes a leading "#" date comment and line separators; only the key=value lines
      // are kept, each ended with '\n'.
      for ( String line : w.toString().split( "\\R" ) )
      {
        if ( !line.startsWith( "#" ) && !line.isEmpty() )
        {
          text.append( line ).append( '\n' );
        }
      }
    }
    return text.toString();
  }
}
