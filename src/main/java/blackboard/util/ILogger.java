package blackboard.util;

/**
 * A sink for the messages and errors of a component that logs through its own toolbox.
 */
public interface ILogger
{
  public void logMsg( String message );

  public void logErr( String message, Exception e );
}
