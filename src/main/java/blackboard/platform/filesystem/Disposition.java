package blackboard.platform.filesystem;

/**
 * The field and file name of a multipart Content-Disposition header line, e.g.
 * <code>Content-Disposition: form-data; name="upload"; filename="C:\dir\a.txt"</code> gives the
 * field <code>upload</code> and the file name <code>a.txt</code>.
 */
class Disposition
{
  private final String _field;
  private final String _fileName;

  Disposition( String line )
  {
    _field = value( line, "name" );
    // Both values are null when their attribute is absent. For "C:\dir\a.txt" the last separator
    // is '\', leaving a.txt; with no separator the maximum is -1 and the whole name stays.
    String fileName = value( line, "filename" );
    // browsers may send the client's full path
    _fileName = ( fileName == null ) ? null : fileName.substring( Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) ) + 1 );
  }

  String getField()
  {
    return _field;
  }

  String getFileName()
  {
    return _fileName;
  }

  private static String value( String line, String attribute )
  {
    for ( String part : line.split( ";" ) )
    {
      String p = part.trim();
      // The match includes '=', so looking up "name" does not pick up a part "filename=...".
      if ( p.startsWith( attribute + "=" ) )
      {
        String v = p.substring( attribute.length() + 1 ).trim();
        // Quotes are stripped only when there is one at each end; a lone '"' stays.
        return ( v.length() >= 2 && v.startsWith( "\"" ) && v.endsWith( "\"" ) ) ? v.substring( 1, v.length() - 1 ) : v;
      }
    }
    return null;
  }
}
