/*
 * Passes every write through to a wrapped Writer while copying it into a private buffer. When a
 * write leaves the buffer ending in the platform line separator, the buffered text, separator
 * included, goes to this writer's own monitor as one message; the monitor is registered on
 * construction and unregistered on close.
 */
package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.log.LogMonitorEventFilter;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;
import blackboard.util.PlatformUtil;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class MonitoringWriter
extends FilterWriter
{
  private static final char[] LINE_SEPARATOR = PlatformUtil.EOL().toCharArray();

  private final LogMonitorImpl _monitor;
  private final StringWriter _buffer = new StringWriter();

  public MonitoringWriter(String name, String filename, Writer out)
  {
    super(out);
    _monitor = new LogMonitorImpl(name, filename, LogMonitorEventFilter.Type.Regex);
    MonitorUtil.initMonitor(_monitor, LogMonitorServiceFactory.getInstance());
  }

  /**
   * Checks whether the buffer ends with the line separator.
   */
  private boolean checkForNewLine()
  {
    StringBuffer buf = _buffer.getBuffer();
    if(buf.length() < LINE_SEPARATOR.length)
      return false;
    // With a two-character separator, i=2 compares the second-to-last buffered character with
    // separator[0], then i=1 compares the last with separator[1].
    for(int i = LINE_SEPARATOR.length; i > 0; i--)
        if(buf.charAt(buf.length() - i) != LINE_SEPARATOR[LINE_SEPARATOR.length - i])
          return false;
    return true;
  }

  /**
   * Checks for the current line separators and sends a new message to the
   * monitor if we find them.
   */
  private void checkBuffer()
  {
    // While not monitoring, completed lines are discarded rather than collected.
    if(checkForNewLine())
    {
      String message = _buffer.getBuffer().toString();
      // Only the buffer's end is tested, so text from a write whose separator falls mid-chunk
      // stays buffered, and several lines can later leave as one message.
      _buffer.getBuffer().setLength(0);
      if(_monitor.isMonitoring())
        _monitor.handleMessage(message, null, null);
    }
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    super.write(cbuf, off, len);
    _buffer.write(cbuf, off, len);
    checkBuffer();
  }

  @Override
  public void write(int c) throws IOException
  {
    super.write(c);
    _buffer.write(c);
    checkBuffer();
  }

  @Override
  public void write(String str, int off, int len) throws IOException
  {
    super.write(str, off, len);
    _buffer.write(str, off, len);
    checkBuffer();
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      // The finally block unregisters the monitor even if closing the wrapped writer throws.
      super.close();
    }
    finally
    {
      MonitorUtil.closeMonitor(_monitor, LogMonitorServiceFactory.getInstance());
    }
  }
}
