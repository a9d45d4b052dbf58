package blackboard.platform.dataintegration.log;

/**
 * Collects the log messages of one data integration run, so they can be reported together when
 * the run ends.
 */
public class AggregatingLogger
{
  private final StringBuilder _messages = new StringBuilder();

  public void add(String message)
  {
    // Every message, the last one included, is followed by a newline.
    _messages.append(message).append('\n');
  }

  /** The collected messages, one a line, in the order they came. */
  public String getMessages()
  {
    return _messages.toString();
  }
}
