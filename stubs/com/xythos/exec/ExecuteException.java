// Stand-in for com.xythos.exec.ExecuteException of the outside file server's exec library (not on Maven Central):
// only the members the project calls.
package com.xythos.exec;

public class ExecuteException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ExecuteException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
