package blackboard.db.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger that prepends a timestamp to each logging call and forwards up to another logger.
 */
public class TimestampLogger extends Logger
{
    private SimpleDateFormat _formatter = null;
    private Logger _logger = null;

    /**
     * Creates the new timestamp logger that uses the specified logger to do the actual logging
     *
     * @param logger the logging mechanism to delegate logging requests to.  Typically this will be
     *               something that writes to an outputstream.
     */
    public TimestampLogger(Logger logger)
    {
        _logger = logger;
        // SimpleDateFormat is not thread-safe, and this one instance is shared by every log call.
        _formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    }

    @Override
    public void close() throws IOException
    {
        if (null != _logger)
        {
            _logger.close();
            _logger = null;
        }
    }

    @Override
    public void setLoglevel(Verbosity loglevel)
    {
        super.setLoglevel(loglevel);
        // Throws NullPointerException after close, because _logger is null by then.
        _logger.setLoglevel(loglevel);
    }

    @Override
    public void log(String text, Verbosity loglevel)
    {
        _logger.log(format(text), loglevel);
    }

    @Override
    public void log(Throwable t)
    {
        // Writes a timestamp-only line before the trace, since a trace has no line to prefix.
        _logger.log(format(null), Verbosity.Error);
        _logger.log(t);
    }

    /**
     * Prepends the timestamp to the given message.  If null, only the timestamp is returned.
     *
     * @param s the message to time stamp
     * @return the formatted string
     */
    protected String format(String s)
    {
        String result = "[" + _formatter.format(new Date()) + "]";
        // Empty text, like null, gives the bare bracketed timestamp.
        if (null != s && !s.equals(""))
            result += ("    " + s);

        return result;
    }

    /**
     * Pass-through -- no timestamping
     */
    @Override
    public void stopProgress()
    {
        _logger.stopProgress();
    }

    /**
     * Pass-through -- no timestamping
     */
    @Override
    public void startProgress(int length, String status)
    {
        _logger.startProgress(length, status);
    }

    /**
     * Pass-through -- no timestamping
     */
    @Override
    public void setProgress(int progress, String status)
    {
        _logger.setProgress(progress, status);
    }

    @Override
    public OutputStream stream() {
        return _logger.stream();
    }
}
