/*
 * Passes each log message to BbSystemWrapper.println and prints any throwable's stack trace to
 * standard error, keeping an open flag that open and close set.
 */
package blackboard.platform.log.impl;

import blackboard.platform.log.LogService;
import blackboard.util.BbSystemWrapper;

public class SystemLogger extends BaseLogger
{
  /**
   * Only isOpen reads this flag; the logging methods here print whether or not it is set.
   */
  private boolean _open = true;

  public SystemLogger()
  {
    super("System.out", LogService.Verbosity.INFORMATION);
  }

  protected void doLogMessage(String msg, LogService.Verbosity verbosity)
  {
    // A null throwable means only the message line is printed.
    doLogMessage(msg, null, verbosity);
  }

  protected void doLogMessage(String msg, Throwable t, LogService.Verbosity verbosity)
  {
    // The verbosity argument is not read here.
    BbSystemWrapper.println(msg);

    if (t != null)
      t.printStackTrace();
  }

  public void flush()
  {
  }

  public boolean isOpen()
  {
    return _open;
  }

  public void open()
  {
    _open = true;
  }

  public void close()
  {
    _open = false;
  }

}
