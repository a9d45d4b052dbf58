package blackboard.platform.impl.services.task;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

import com.xythos.exec.Exec;
import com.xythos.exec.ExecFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task to run an application.
 *
 */
public class ApplicationTask extends BbTimerTask implements SingletonOperation
{
  private static final String CMD_LINE = "command-line";

  private static final String CMD_LINE_OUTPUTFILE = "command-line.output";

  /**
   *  Task properties
   *
   */
  protected Properties _taskProps;

  /**
   *  ApplicationTask command line
   *
   */
  protected List<String> _commandLine;

  /**
   * Output file
   */
  private String _commandOutputFile;

  /**
   * Lock ID for locking the application task
   */
  private String _lockId;

  /**
   * How long to delay between executions
   */
  private int _delayInterval;

  @Override
  public void init(TaskDescriptor td)
  {
    _taskProps = td.getTaskProperties();
    // Arguments are read from the properties command-line.0, command-line.1, ... in index order;
    // the list may be empty.
    _commandLine = buildCommandLine();
    _commandOutputFile = _taskProps.getProperty(CMD_LINE_OUTPUTFILE);
    _lockId = td.getKey();

    // Throws a NullPointerException if the descriptor has no period, because the Long is unboxed
    // here.
    _delayInterval = td.getPeriod().intValue();
  }

  private List<String> buildCommandLine()
  {
    List<String> command = new ArrayList<String>();
    // Stops at the first missing index, so a gap ends the command: with keys .0, .1 and .3, only
    // two arguments are used and .3 is ignored.
    for(int i = 0;;i++)
    {
      String arg = _taskProps.getProperty(CMD_LINE + "." + i);
      if(null != arg)
      {
        command.add(arg);
      }
      else
        break;
    }

    return command;
  }

  @Override
  public int getInterval()
  {
    return _delayInterval;
  }

  @Override
  public String getLockId()
  {
    return _lockId;
  }

  /**
   *  TimerTask main routine.  Wraps this task as a Singleton.
   *
   */
  @Override
  public void run()
  {
    // Runs execute() through the singleton manager under the lock ID from getLockId(), which is
    // the task key.
    SingletonManager.execute(this);
  }

  /**
   * Executes an application task
   * @throws Exception
   */
  public void execute() throws Exception
  {
    try
    {
      // The command runs on a separate thread, so execute() returns as soon as the thread starts
      // and the singleton lock is not held while the process runs.
      Thread thread = new Thread(new TaskThread(_commandLine), "TaskThread for " + _lockId);

      thread.start();
    }
    catch(Throwable t)
    {
      // Rethrows ThreadDeath before logging, so a thread being stopped is not swallowed as an
      // ordinary error.
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError(this.getClass().getName(), t);
    }
  }

  /**
   * Wrapper class for launching tasks outside of this thread
   */
  protected class TaskThread implements Runnable
  {
    private final List<String> _taskCommandLine;

    public TaskThread(List<String> commandLine)
    {
      // Work on a copy so redirection arguments don't pile up in the shared command line
      _taskCommandLine = new ArrayList<String>(commandLine);
    }

    @Override
    public void run()
    {
      try
      {
        // The wait decision is made first because it chooses how output reaches the file: the
        // process stdout is written by this thread, or a shell redirect is appended.
        boolean waitForResult = isWaitForResult();

        String[] commandArray = buildCommandArray(waitForResult);

        String commandForLog = StringUtil.join(commandArray, " ");

        LogServiceFactory.getInstance().logInfo(
            "Executing application task: { " + commandForLog + " }");

        Exec exec = ExecFactory.getInstance().getExec(commandArray);
        exec.run(waitForResult);

        if(waitForResult)
          FileUtil.writeStringToFile(exec.getStdOut(), new File(_commandOutputFile));
      }
      catch(Throwable t)
      {
        ExceptionUtil.checkForThreadDeath(t);

        LogServiceFactory.getInstance().logError("Task failure.", t);
      }
    }

    /**
     * Waits for the task to finish if an output file is used, except on Windows.
     * @return true if the thread should wait for the completed result
     */
    private boolean isWaitForResult()
    {
      // On Windows the task never waits; output, if configured, goes through the appended redirect
      // instead.
      if(PlatformUtil.osIsWindows()) return false;

      return (null != _commandOutputFile);
    }

    /**
     * Build a command array to launch this task
     * @param waitForResult true if a thread should wait for the result
     * @return command array containing the task command line
     */
    private String[] buildCommandArray(boolean waitForResult)
    {
      // No output file means the command runs unchanged and its stdout is not saved.
      if(null != _commandOutputFile)
      {
        if(!waitForResult)
        {
          // Appends ">" and the file path as two arguments, for example "cmd", "a", ">",
          // "out.txt".
          _taskCommandLine.add(">");
          _taskCommandLine.add(_commandOutputFile);
        }
      }

      return _taskCommandLine.toArray(new String[_taskCommandLine.size()]);
    }
  }
}
