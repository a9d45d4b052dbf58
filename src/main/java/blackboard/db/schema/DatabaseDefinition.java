/*
 * Maps a schema file to the database schema it belongs to, using the folder that follows a fixed
 * base path and falling back to Standard.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.io.File;

public enum DatabaseDefinition
{
  Admin("admin", "administrative database schema"),
  Common("common", "common database schema"),
  Report("report", "reporting database schema"),
  Standard( "", "main database schema" ),
  Stats( "stats", "statistics database schema" );

  private static final String BASE_PREFIX = "/base/base-system/database/";

  private String _startsWith;
  private String _description;

  private DatabaseDefinition(String startsWith, String description)
  {
    _startsWith = startsWith;
    _description = description;
  }

  public static DatabaseDefinition fromFilename( File file )
  {
    // Backslashes become slashes so Windows paths can match the slash-based prefix.
    String filename = file.getAbsolutePath().replace( '\\', '/' );
    int pos = filename.indexOf( BASE_PREFIX );
    if ( -1 != pos )
    {
      filename = filename.substring( pos + BASE_PREFIX.length() );
      // Entries are tried in declaration order and the first prefix match wins. For example,
      // ".../database/stats/x.xml" leaves "stats/x.xml" and yields Stats.
      for ( DatabaseDefinition def : values() )
      {
        if ( StringUtil.notEmpty( def._startsWith )
            && filename.startsWith( def._startsWith ) )
        {
          return def;
        }
      }
    }

    return Standard;
  }

  public String getDescription()
  {
    return _description;
  }
}
