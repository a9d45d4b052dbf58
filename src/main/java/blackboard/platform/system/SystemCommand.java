package blackboard.platform.system;

import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic interface for running system (OS) commands.   It is assumed these commands take multiple arguments,
 * can optionally receive standard-in input (passed in via readLine calls), can optionally take one or more parameters
 * from standard-in, and finally capture the output of the command to standard-out.
 */
public class SystemCommand
{

  /**
   * Main helper method to exec a command with the given parameters.
   *
   * @param command the name of the OS command to execute
   * @param parameters command parameters to be read from standard-in
   *
   * @return any command output written to standard-out
   */
  public static List<String> execute(String[] command, String[] parameters)
  {
    // The static helper wraps any checked failure in a RuntimeException, so callers never see the
    // exit code; use the instance method when the status matters.
    SystemCommand sc = new SystemCommand(command, parameters);

    try
    {
      sc.execute();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    return sc.getOutput();
  }

  /**
   * Constructs a command with the given properties.
   *
   * @param command the command and arguments
   * @param parameters an optional array of parameters to be read in via readLine (i.e. standard-in input)
   *
   * @throws IllegalArgumentException if the command is an empty array or null
   */
  public SystemCommand(String[] command, String[] parameters)
  {
    if (command != null && command.length != 0)
    {
      _command = command;
      _parameters = parameters;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Executes the command using the parameters passed into the constructor.  Please note that once the command
   * is executed standard-in cannot be reused.  Any output written to standard-out is read, and can be accessed
   * via getOutput. A given commands status can be accessed via the return value from this method.
   *
   * The command is executed using {@link ProcessBuilder}, with standard-error merged into standard-out.
   *
   * @return the exit value from the subprocess
   *
   * @throws Exception if any exceptional condition occurs
   */
  public int execute() throws Exception
  {
    ProcessBuilder processBuilder = new ProcessBuilder(_command);
    // Merging standard-error into standard-out means only one stream has to be drained, so the
    // child cannot block on a full error pipe while the output loop waits.
    processBuilder.redirectErrorStream(true);
    Process process = processBuilder.start();

    // Standard-in is always closed before the output is read; a command that reads its input until
    // end-of-stream would otherwise wait forever.
    if (_parameters != null && _parameters.length > 0)
    {
      BufferedWriter bw = null;

      try
      {
        bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"));

        for (String parameter : _parameters)
        {
          bw.write(parameter);
          // Each parameter ends with a newline so the command can take it with one readLine,
          // including the last one.
          bw.write('\n');
        }
      }
      finally
      {
        IOUtil.silentClose(bw);
      }
    }
    else
    {
      // No parameters to pass, so close standard-in right away.
      process.getOutputStream().close();
    }

    List<String> output = new ArrayList<String>();
    BufferedReader reader = null;

    try
    {
      reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      String line;

      // Empty lines are dropped, so the output holds no blank lines and its size can count
      // non-empty lines only.
      while ((line = reader.readLine()) != null)
      {
        if (StringUtil.notEmpty(line))
        {
          output.add(line);
        }
      }
    }
    finally
    {
      IOUtil.silentClose(reader);
    }

    // The output is stored before waitFor, so getOutput returns the lines even when the exit value
    // is non-zero.
    _output = Collections.unmodifiableList(output);

    return process.waitFor();
  }

  /**
   * Retrieves any data written to standard-out by the subprocess.
   *
   * @return an unmodifiable lines of output or null if execute has not yet been called
   */
  public List<String> getOutput()
  {
    return _output;
  }

  /**
   * Retrieves the command line followed by any parameters passed to the subprocess.
   *
   * @return an unmodifiable list holding the command line and then each parameter
   */
  public List<String> getInput()
  {
    // The input list is built lazily on first call and then cached; the command and parameters are
    // final, so the cached list never goes stale.
    if (_input == null)
    {
      setInput();
    }

    return _input;
  }

  private void setInput()
  {
    List<String> input = new ArrayList<String>();
    String delimiter = " ";

    StringBuilder buf = new StringBuilder();

    if (_command != null && _command.length > 0)
    {
      for (String part : _command)
      {
        buf.append(part);
        buf.append(" ");
      }

      // One trailing space is removed; for {"uname", "-m"} the buffer "uname -m " becomes "uname
      // -m".
      int l = buf.length();

      buf.delete(l - delimiter.length(), l);
    }

    input.add(buf.toString());

    if (_parameters != null && _parameters.length > 0)
    {
      for (int i = 0; i < _parameters.length; ++i)
      {
        input.add(_parameters[i]);
      }
    }

    _input = Collections.unmodifiableList(input);
  }

  protected final String[] _command;

  protected final String[] _parameters;

  protected List<String> _input;

  protected List<String> _output;

}
