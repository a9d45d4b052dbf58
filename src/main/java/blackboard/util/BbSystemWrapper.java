package blackboard.util;

/**
 * Writes to the standard output and error streams of the process, for code that runs before or
 * outside the log service.
 */
public class BbSystemWrapper
{
  public static void println( String message )
  {
    System.out.println( message );
  }

  public static void logError( String message )
  {
    // Goes to standard error, separate from println output.
    System.err.println( message );
  }

  public static void flushOut()
  {
    // Forces any buffered standard output to be written.
    System.out.flush();
  }
}
