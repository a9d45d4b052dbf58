package blackboard.db.logging;

import java.io.File;
import java.io.PrintStream;

/**
 * This class provides a number of methods and formats of logging.  Extend this class and implement the log() method
 * to get results.  This lets you override how a log uses its' time and stuff.
 */
public abstract class AbstractLogger extends Logger
{
    /**
     * Initializes a logger that writes to a default file location. The filename argument indiciates
     * the name of the logfile to create. To ensure a unique logfile, consider doing something like:
     * <br>
     * AbstractLogger.defaultLogger( System.currentTimeMillis() + "_log.txt" );
     *
     * @param filename the filename to log to.  Appends to the file if it already exists.
     * @return the Logger instance, configured for file & stdout logging.
     */
    public static Logger defaultLogger(String filename)
    {
        // Echoes to standard output by default; the file half is still added on top, not instead.
        return defaultLogger(filename, System.out);
    }

    /**
     * Initializes a logger that writes to a default file location. The filename argument indiciates
     * the name of the logfile to create. To ensure a unique logfile, consider doing something like:
     * <br>
     * AbstractLogger.defaultLogger( System.currentTimeMillis() + "_log.txt" );
     * If the file cannot be opened, the error is logged and only the stream logger is used.
     *
     * @param filename the filename to log to.  Appends to the file if it already exists.
     * @param out      the PrintStream to log all messages to.
     * @return the Logger instance, configured for file & stdout logging.
     */
    public static Logger defaultLogger(String filename, PrintStream out)
    {
        // The stream logger goes first so it is always present, even when opening the file fails
        // below.
        EchoLogger logger = new EchoLogger(new StreamLogger(out));

        try
        {
            // Only the file output gets timestamps; the stream output stays as plain text.
            logger.addLogger(new TimestampLogger(new FileLoggerNIO(new File(filename))));
        }
        catch (Exception e)
        {
            // Reported through the logger itself, so the failure reaches the stream logger that
            // was already added.
            logger.error(String.format("Unable to start logging to \"%s\"", filename));
            logger.error(e);
        }

        return logger;
    }

    /**
     * Logs a single screen of information about an error.
     */
    @Override
    public void error(String text)
    {
        // Verbosity compares by declaration order (Debug < Info < Warning < Error), so this passes
        // when the configured level is Error or lower.
        if (0 >= _loglevel.compareTo(Verbosity.Error))
        {
            log(String.format("[ERROR] %s", text), Verbosity.Error);
        }
    }

    /**
     * Logs a warning message
     */
    @Override
    public void warning(String text)
    {
        if (0 >= _loglevel.compareTo(Verbosity.Warning))
        {
            log(String.format("[WARNING] %s", text), Verbosity.Warning);
        }
    }

    /**
     * Logs information about a process that the user should know
     */
    @Override
    public void info(String text)
    {
        if (0 >= _loglevel.compareTo(Verbosity.Info))
        {
            log(text, Verbosity.Info);
        }
    }

    /**
     * Logs information about a process that the developer might care about
     */
    @Override
    public void debug(String text)
    {
        if (0 >= _loglevel.compareTo(Verbosity.Debug))
        {
            // The four-space indent sets debug lines apart from the level prefixes used on error
            // and warning.
            log(String.format("    [DEBUG] %s", text), Verbosity.Debug);
        }
    }
}
