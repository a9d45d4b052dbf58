package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.log.LogMonitorEvent;
import blackboard.platform.monitor.log.LogMonitorListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Buffers log messages sent to a {@link LogMonitor} object.
 * 
 */
public class BufferedLogListener
implements LogMonitorListener
{
  /**
   * Cap on retained characters, 100*1024 = 102400; older text is dropped once a write pushes the
   * buffer past this.
   */
  private static final int MAX_BUFFER_SIZE = 100*1024;

  /**
   * SimpleDateFormat is not thread-safe; this instance is shared by every event written to this
   * listener.
   */
  private final SimpleDateFormat _format = new SimpleDateFormat();
  private final StringWriter _buffer = new StringWriter();
  private final PrintWriter _pw = new PrintWriter(_buffer);

  /**
   * Retrieves the buffer of log events.
   * 
   * @return buffered log messages, may be empty but not <code>null</code>
   */
  public StringBuffer getBuffer()
  {
    return _buffer.getBuffer();
  }

  /**
   * Truncates the buffer to {@link #MAX_BUFFER_SIZE}.
   */
  private void truncateBuffer()
  {
    // Deletes from the front so the newest 102400 characters are kept; a single entry longer than
    // the cap keeps only its tail.
    if(_buffer.getBuffer().length() > MAX_BUFFER_SIZE)
      _buffer.getBuffer().delete(0,_buffer.getBuffer().length() - MAX_BUFFER_SIZE);
  }

  /**
   * Writes a timestamp to the buffer.
   * 
   * @param event to use to get timestamp from, may not be <code>null</code>
   */
  private void writeTimestamp(LogMonitorEvent event)
  {
    _pw.print(_format.format(new Date(event.getTimestamp())));
    _pw.print(" - ");
  }

  @Override
  public void errorLogged(LogMonitorEvent event)
  {
    writeTimestamp(event);
    _pw.println(event.getMessage());
    if(event.getThrowable() != null)
      event.getThrowable().printStackTrace(_pw);
    // Truncation runs after the stack trace so the whole entry counts toward the cap.
    truncateBuffer();
  }

  @Override
  public void messageLogged(LogMonitorEvent event)
  {
    writeTimestamp(event);
    _pw.println(event.getMessage());
    truncateBuffer();
  }
}
