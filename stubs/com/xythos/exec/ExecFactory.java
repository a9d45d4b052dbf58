// Stand-in for com.xythos.exec.ExecFactory of the outside file server's exec library (not on Maven Central):
// only the members the project calls. Every exec type runs commands as local processes.
package com.xythos.exec;

public class ExecFactory
{
  private static final ExecFactory INSTANCE = new ExecFactory();

  private static volatile String _execType;

  public static ExecFactory getInstance()
  {
    return INSTANCE;
  }

  public static void setExecType( String execType )
  {
    _execType = execType;
  }

  public Exec getExec( String[] command )
  {
    return new Exec( command );
  }
}
