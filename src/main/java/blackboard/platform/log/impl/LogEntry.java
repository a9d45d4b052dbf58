/*
 * Wraps one log message with its locale, optional throwable, optional verbosity and creation time,
 * and renders it in toString as an optional timestamp, the message and a stack trace, joined by "
 * - ". The time is fixed when the entry is built, not when it is written, so a late write still
 * shows the original moment. Whether a timestamp appears depends on which constructor was used and
 * on later calls to setUseTimestamps.
 */
package blackboard.platform.log.impl;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is just a wrapper class used by the LogService to track log entries through the queue.
 */
public class LogEntry
{
  private final String _message;
  private final BbLocale _locale;
  private final Throwable _error;
  private final long _timestamp;
  private final LogService.Verbosity _verbosity;

  /**
   * Starts true; the one- and two-argument constructors turn it off, and toString reads it at call
   * time.
   */
  private boolean _useTimestamps = true;

  private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
  private static final FieldPosition _position = new FieldPosition(DateFormat.YEAR_FIELD);
  private final SimpleDateFormat _timestampFormatter;

  public LogEntry(String message, BbLocale locale, Throwable error, LogService.Verbosity verbosity)
  {
    _timestampFormatter = new SimpleDateFormat(TIMESTAMP_FORMAT);
    _message = message;
    _locale = locale;
    _error = error;
    _timestamp = System.currentTimeMillis();
    _verbosity = verbosity;
  }

  public LogEntry(String message, BbLocale locale, Throwable error)
  {
    this(message, locale, error, null);
  }

  public LogEntry(String message)
  {
    // Passing null selects the (String, Throwable) constructor, so this entry also has no
    // timestamp, no locale and no verbosity.
    this(message, null);
  }

  public LogEntry(String message, Throwable t)
  {
    this(message, null, t);
    _useTimestamps = false;
  }

  public long getTimestamp()
  {
    return _timestamp;
  }

  public String getMessage()
  {
    return _message;
  }

  public Throwable getError()
  {
    return _error;
  }

  public LogService.Verbosity getVerbosity()
  {
    return _verbosity;
  }

  @Override
  public String toString()
  {
    // Example: with timestamps on, message "Started" and no error, the result is the formatted
    // time, " - ", then "Started"; if message and error are both null it ends in " - ".
    StringBuffer val = new StringBuffer();

    if (_useTimestamps) {
      formatTimestamp(_timestamp, val);
      val.append(" - ");
    }
    if (_message != null)
    {
      val.append(_message);
    }
    if (_error != null)
    {
      val.append(" - ");
      val.append(throwableToString(_error));
    }
    return val.toString();
  }

  public boolean getUseTimestamps()
  {
    return _useTimestamps;
  }

  public void setUseTimestamps(boolean useTimestamps)
  {
    _useTimestamps = useTimestamps;
  }

  private String throwableToString(Throwable t)
  {
    if (t == null) return "<no exception>";

    StringWriter sw = new StringWriter();
    PrintWriter w = new PrintWriter(sw);
    t.printStackTrace(w);
    w.flush();
    return sw.toString();

  }

  private void formatTimestamp(long msec, StringBuffer buf)
  {
    if (!_useTimestamps) {
      return;
    }
    Date date = new Date(msec);
    // A locale gives medium date and time in that locale's style; otherwise the fixed pattern,
    // which includes the numeric zone offset, is used.
    if (_locale != null) {
      String localizedDateTime = _locale.formatDateTime(date, BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
      buf.append(localizedDateTime);
    } else {
      _timestampFormatter.format(date, buf, _position);
    }
  }


}
