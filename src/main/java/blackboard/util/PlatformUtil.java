package blackboard.util;

import java.io.File;

/**
 * Facts about the operating system the program runs on.
 */
public class PlatformUtil
{
  /**
   * Read once at class load; the empty default keeps a missing property from failing and matches
   * no platform.
   */
  private static final String OS_NAME = System.getProperty( "os.name", "" ).toLowerCase();

  /**
   * @return the line separator of this platform
   */
  public static String EOL()
  {
    return System.lineSeparator();
  }

  public static boolean osIsWindows()
  {
    return OS_NAME.startsWith( "windows" );
  }

  public static boolean osIsSolaris()
  {
    return OS_NAME.startsWith( "sunos" ) || OS_NAME.startsWith( "solaris" );
  }

  /**
   * @return the path with every backslash turned into a forward slash; null stays null
   */
  public static String convertToForwardSlashes( String path )
  {
    return ( path == null ) ? null : path.replace( '\\', '/' );
  }

  public static String convertToForwardSlashes( File file )
  {
    // Uses the absolute path, so a relative file comes out with the working directory in front.
    return ( file == null ) ? null : convertToForwardSlashes( file.getAbsolutePath() );
  }
}
