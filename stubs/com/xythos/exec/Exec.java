// Stand-in for com.xythos.exec.Exec of the outside file server's exec library (not on Maven Central):
// only the members the project calls. Runs the command as a local process.
package com.xythos.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Exec
{
  private final String[] _command;
  private String _stdOut = "";
  private String _stdErr = "";

  Exec( String[] command )
  {
    _command = command.clone();
  }

  /**
   * Starts the command; when waitForResult is set, waits for it, keeps its output and returns its
   * exit status, otherwise returns 0 at once.
   */
  public int run( boolean waitForResult ) throws ExecuteException
  {
    try
    {
      Process p = new ProcessBuilder( _command ).start();
      if ( !waitForResult )
      {
        return 0;
      }
      p.getOutputStream().close();
      _stdOut = read( p.getInputStream() );
      _stdErr = read( p.getErrorStream() );
      return p.waitFor();
    }
    catch ( IOException | InterruptedException e )
    {
      throw new ExecuteException( "Could not run " + String.join( " ", _command ), e );
    }
  }

  public String getStdOut()
  {
    return _stdOut;
  }

  public String getStdErr()
  {
    return _stdErr;
  }

  private static String read( InputStream in ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo( out );
    return out.toString();
  }
}
