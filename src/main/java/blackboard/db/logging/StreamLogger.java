package blackboard.db.logging;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes to a PrintStream
 */
public class StreamLogger extends TextBasedLogger
{
    protected PrintStream _stream = null;

    /**
     * Creates a StreamLogger using the given stream.
     *
     * @param stream PrintStream to write the logging information out to.
     */
    public StreamLogger(PrintStream stream)
    {
        _stream = stream;
    }

    /**
     * Closes the stream, unless it is either of the system streams.
     */
    @Override
    public void close()
    {
        // The system streams are never closed, so other code can keep using them.
        if (_stream != null && _stream != System.out && _stream != System.err)
        {
            _stream.close();
            // After closing, any further write throws NullPointerException because _stream is
            // null.
            _stream = null;
        }
    }

    @Override
    protected void write(String text)
    {
        _stream.print(text);
    }

    @Override
    protected void writeln(String text)
    {
        _stream.println(text);
    }

    @Override
    protected void flush()
    {
        _stream.flush();
    }

    /**
     * Logs the throwable to the underlying stream.
     *
     * @param t the throwable to log
     */
    @Override
    public void log(Throwable t)
    {
        // Ends any progress bar line first so the stack trace starts on a new line.
        log();
        t.printStackTrace(_stream);
    }

    /**
     * Replaces the stream, closing the previous one unless it is either of the system streams.
     */
    protected void setStream(PrintStream stream)
    {
        // Flushed before it is replaced, so buffered text is not lost.
        if (null != _stream)
        {
            _stream.flush();
            if (_stream != System.out && _stream != System.err)
                _stream.close();
        }
        _stream = stream;
    }

    @Override
    public OutputStream stream() {
        return _stream;
    }
}
