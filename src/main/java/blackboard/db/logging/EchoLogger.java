package blackboard.db.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EchoLogger extends AbstractLogger
{
    private List<Logger> _loggers = null;
    private boolean _doEchoOutput = false;

    public EchoLogger(Logger logger)
    {
        // The first logger added here comes first in every fan-out and is the first one getStream
        // checks.
        _loggers = new ArrayList<Logger>();
        _loggers.add(logger);
    }

    public void doEchoOutput(boolean doEchoOutput) {
        _doEchoOutput = doEchoOutput;
    }

    public void addLogger(Logger logger) throws InstantiationException
    {
        // Only blocks adding this same instance; a cycle built through other loggers is not
        // detected.
        if (this == logger)
            throw new InstantiationException("Cannot add an EchoLogger to itself!");

        _loggers.add(logger);
    }

    /**
     * Closes all of the loggers.
     *
     * @throws IOException when one of the loggers throws an IO error during teardown.
     */
    @Override
    public void close() throws IOException
    {
        // Every logger is closed even after a failure; the first IOException is rethrown and later
        // ones are only printed.
        IOException error = null;
        for (Logger logger : _loggers)
        {
            try
            {
                logger.close();
            }
            catch (IOException e)
            {
                if (null == error)
                    error = e;
                else
                    e.printStackTrace();
            }
        }

        // Cleared whether or not closing failed, so later calls reach no logger.
        _loggers.clear();
        if (null != error)
            throw error;
    }

    /**
     * Logs a single screen of information about an debug, on all loggers.
     *
     * @param text the error to log
     */
    @Override
    public void debug(String text)
    {
        // Level filtering is left to each child, which uses its own _loglevel and not this
        // logger's.
        for (Logger logger : _loggers)
        {
            logger.debug(text);
        }
    }

    /**
     * Logs a single screen of information about an error, on all loggers.
     *
     * @param text the error to log
     */
    @Override
    public void error(String text)
    {
        for (Logger logger : _loggers)
        {
            logger.error(text);
        }
    }

    /**
     * Takes the stack trace from the exception and logs it.
     *
     * @param t the exception to log
     */
    @Override
    public void error(Throwable t)
    {
        for (Logger logger : _loggers)
        {
            logger.error(t);
        }
    }

    /**
     * Logs a single screen of information about an info message.
     *
     * @param text the message to log
     */
    @Override
    public void info(String text)
    {
        for (Logger logger : _loggers)
        {
            logger.info(text);
        }
    }

    /**
     * Logs the given text at the specified loglevel
     *
     * @param text     the message to log
     * @param loglevel the log level
     */
    @Override
    public void log(String text, Verbosity loglevel)
    {
        for (Logger logger : _loggers)
        {
            logger.log(text, loglevel);
        }
    }

    /**
     * Logs the throwable at the Error level
     *
     * @param t the throwable to log
     */
    @Override
    public void log(Throwable t)
    {
        for (Logger logger : _loggers)
        {
            logger.log(t);
        }
    }

    /**
     * Sets the loglevel.  Sets the loglevel on all loggers.
     *
     * @param loglevel what to log
     */
    @Override
    public void setLoglevel(Verbosity loglevel)
    {
        // Sets only the children's levels; this logger's own _loglevel is left unchanged.
        for (Logger logger : _loggers)
        {
            logger.setLoglevel(loglevel);
        }
    }

    /**
     * Sets the progress of the currently running operation.
     *
     * @param progress the number of items finished out of the total units.
     * @param status   the status message to indicate what is going on
     */
    @Override
    public void setProgress(int progress, String status)
    {
        for (Logger logger : _loggers)
        {
            logger.setProgress(progress, status);
        }
    }

    /**
     * Starts a progress bar with the given size.
     *
     * @param length the total size of the progress bar units
     * @param status what to set the status message to
     */
    @Override
    public void startProgress(int length, String status)
    {
        for (Logger logger : _loggers)
        {
            logger.startProgress(length, status);
        }
    }

    /**
     * Ends the last progress bar.  Carriage return.
     */
    @Override
    public void stopProgress()
    {
        for (Logger logger : _loggers)
        {
            logger.stopProgress();
        }
    }

    @Override
    public OutputStream stream() {
        // With echo on, writes fan out to every child stream; otherwise only the first non-null
        // stream is used.
        if (_doEchoOutput) {
            return getEchoStream();
        }
        else {
            return getStream();
        }
    }

    /**
     * Gets the stream from the first logger that has one.
     */
    private OutputStream getStream() {
        for (Logger logger : _loggers)   {
            OutputStream out = logger.stream();
            if (null != out)
                return out;
        }
        // Null when no child has a stream, matching the contract of stream().
        return null;
    }

    /**
     * Gets a stream that writes to all of the loggers.
     */
    private OutputStream getEchoStream() {
        List<OutputStream> streams = new ArrayList<OutputStream>();
        for (Logger logger : _loggers)   {
            OutputStream out = logger.stream();
            if (null != out)
                streams.add(out);
        }

        // Always returned, even with an empty list; writes to it then go nowhere.
        return new EchoLoggerOutputStream(streams);
    }

    /**
     * Logs a single warning on all loggers.
     *
     * @param text the warning to log.
     */
    @Override
    public void warning(String text)
    {
        for (Logger logger : _loggers)
        {
            logger.warning(text);
        }
    }

    public List<Logger> getLoggers() {
        return Collections.unmodifiableList(_loggers);
    }

    private static class EchoLoggerOutputStream extends OutputStream {

        private final List<OutputStream> _streams;

        public EchoLoggerOutputStream(List<OutputStream> streams) {
            // The caller's list is wrapped and not copied, so it should not be changed afterwards.
            _streams = Collections.unmodifiableList(streams);
        }

        @Override
        public void write(int b) throws IOException
        {
            for (OutputStream stream : _streams) {
                stream.write(b);
            }
        }

        @Override
        public void write(byte[] b) throws IOException
        {
            for (OutputStream stream : _streams) {
                stream.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            for (OutputStream stream : _streams) {
                stream.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            for (OutputStream stream : _streams) {
                stream.flush();
            }
        }

        @Override
        public void close() throws IOException {
            // Closes every child stream, which includes System.out when a StreamLogger on it is a
            // child.
            for (OutputStream stream : _streams) {
                stream.close();
            }
        }
    }
}
