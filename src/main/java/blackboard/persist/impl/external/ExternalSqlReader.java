package blackboard.persist.impl.external;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the named SQL templates of one {@code .sql} file. Each entry starts with a line {@code -- @name <entry>} and
 * runs to the next such line:
 * <pre>
 * -- @name loadById
 * SELECT $map.getColumns() FROM users u WHERE u.pk1 = $param.get("id")
 * </pre>
 */
public class ExternalSqlReader
{
  private static final Pattern ENTRY_START = Pattern.compile( "^--\\s*@name\\s+(\\S+)\\s*$" );

  private final Map<String, String> _entries = new HashMap<String, String>();
  private final long _lastModified;

  ExternalSqlReader( File file ) throws IOException
  {
    // Taken before reading, so a change made during the read still shows as a new time on the next
    // check.
    _lastModified = file.lastModified();
    String name = null;
    StringBuilder text = new StringBuilder();
    // A file that is not valid UTF-8 fails with an IOException.
    for ( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) )
    {
      Matcher m = ENTRY_START.matcher( line );
      if ( m.matches() )
      {
        // An entry ends where the next marker begins.
        if ( name != null )
        {
          // A name used twice keeps only its later entry.
          _entries.put( name, text.toString().trim() );
        }
        name = m.group( 1 );
        text.setLength( 0 );
      }
      else if ( name != null )
      {
        // Lines before the first marker belong to no entry and are dropped.
        text.append( line ).append( '\n' );
      }
    }
    // The last entry has no following marker and is stored here.
    if ( name != null )
    {
      _entries.put( name, text.toString().trim() );
    }
  }

  long getLastModified()
  {
    return _lastModified;
  }

  /** The text of the named entry in the given encoding, or null when the file has no such entry. */
  public InputStream getAsStream( String entryName, String encoding ) throws UnsupportedEncodingException
  {
    String sql = _entries.get( entryName );
    // An unknown encoding name throws rather than falling back.
    return sql == null ? null : new ByteArrayInputStream( sql.getBytes( encoding ) );
  }
}
