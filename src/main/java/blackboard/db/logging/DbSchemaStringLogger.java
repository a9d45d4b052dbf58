package blackboard.db.logging;

import blackboard.util.BbSystemWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Extension of the DbSchemaLogger that logs to an in-memory string.  You can get access to the output
 * with .getOutput()
 */
public class DbSchemaStringLogger extends DbSchemaLogger
{
    private ByteStreamLogger _delegate;

    /**
     * Creates a new DbSchemaStringLogger that writes to an internal string and does not echo messages to stdout
     */
    public DbSchemaStringLogger()
    {
        this(false);
    }

    /**
     * Creates a new DbSchemaStringLogger that writes message to an internal string
     *
     * @param logStdout if true messages will also be echoed to stdout; if false they will only be logged
     *                  to the internal string
     */
    public DbSchemaStringLogger(boolean logStdout)
    {
        _delegate = new ByteStreamLogger(logStdout);
        // The delegate is held separately as well, so getOutput and close can reach it without
        // casting getLogger().
        setLogger(_delegate);
    }

    /**
     * Gets the output that was logged
     *
     * @return the output as a string
     */
    public String getOutput()
    {
        return _delegate.getOutput();
    }

    /**
     * Closes the underlying Logger.
     *
     * @throws java.io.IOException when there is a problem closing the delegate.
     */
    public void close() throws IOException
    {
        _delegate.close();
    }


    private static class ByteStreamLogger extends Logger
    {
        private ByteArrayOutputStream _logStream;
        private PrintStream _printStream;
        private boolean _logStdout;

        public ByteStreamLogger(boolean logStdout)
        {
            _logStdout = logStdout;
            _logStream = new ByteArrayOutputStream();
            _printStream = new PrintStream(_logStream);
        }

        public String getOutput()
        {
            // Decodes with the platform default charset, the same one the PrintStream used to
            // encode.
            return _logStream.toString();
        }

        @Override
        public void close() throws IOException
        {
            //we're only wrapping a ByteArray and a print stream.  No file handles here.
            _printStream.close();
        }

        @Override
        public void log(String text, Verbosity loglevel)
        {
            // Echoing uses the system wrapper for text but System.err for throwables.
            if (_logStdout)
                BbSystemWrapper.println(text);

            // Every message always goes to the in-memory buffer, whether or not it is echoed.
            _printStream.println(text);
        }

        @Override
        public void log(Throwable t)
        {
            if (_logStdout)
                t.printStackTrace(System.err);

            t.printStackTrace(_printStream);
        }

        @Override
        public void setProgress(int progress, String status)
        { /*no-op*/ }

        @Override
        public void startProgress(int length, String status)
        { /*no-op*/ }

        @Override
        public void stopProgress()
        { /*no-op*/ }

        @Override
        public OutputStream stream() {
            return _printStream;
        }
    }
}
