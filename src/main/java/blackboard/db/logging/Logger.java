package blackboard.db.logging;

import blackboard.util.BbSystemWrapper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles logging information to different targets.  Extend this class and add log functionality.
 */
public abstract class Logger
{
    /**
     * Loglevels that we can use to filter logging information to the user.
     */
    public enum Verbosity
    {
        /**
         * Declaration order is the severity order that every compareTo check relies on.
         */
        Debug, Info, Warning, Error
    }

    /**
     * The current loglevel.  Compares against the _loglevel of each incoming log request.  If the incoming loglevel is
     * less than 0 above this loglevel, the information is not logged.
     */
    protected Verbosity _loglevel = Verbosity.Debug;                //the default log level

    //holds a global reference to the singleton instance of logging information for this JVM
    private static Logger INSTANCE = null;

    /**
     * Logs the text with the given loglevel
     *
     * @param text     the message to log
     * @param loglevel the loglevel to log
     */
    public abstract void log(String text, Verbosity loglevel);

    /**
     * Logs the given throwable
     *
     * @param t the throwable to log
     */
    public abstract void log(Throwable t);

    /**
     * Starts a progress bar
     *
     * @param length the size of the progress bar
     * @param status the status message for the progress bar
     */
    public abstract void startProgress(int length, String status);

    /**
     * Sets the progress of the currently running operation.
     *
     * @param progress the number of items finished out of the total units.
     * @param status   the status message to indicate what is going on
     */
    public abstract void setProgress(int progress, String status);

    /**
     * Stops the currently running progress bar
     */
    public abstract void stopProgress();

    /**
     * Closes the data streams used to log to this Logger.  Logger documentation should be referenced to see what, if
     * any activities this implies.
     *
     * @throws IOException when there is a problem closing the stream
     */
    public abstract void close() throws IOException;

    /**
     * Gets the underlying printstream.  The caller should take care not to close the stream if the Logger has
     * logged data that is not yet written to the stream.  In that case, use the log(), info(), etc.  methods in
     * order to fill the stream.  In general, this should not be necessary.
     *
     * @return the underlying stream (or null if there is no underlying stream for this logger)
     */
    public abstract OutputStream stream();

    /**
     * Logs the throwable at the Error level
     *
     * @param t the throwable to log
     */
    public void error(Throwable t)
    {
        // Passes when the configured level is at or below Error, so even a logger set to Error
        // still logs throwables.
        if (0 >= _loglevel.compareTo(Verbosity.Error))
            log(t);
    }

    /**
     * Logs the text at the Error level
     *
     * @param text the text to log
     */
    public void error(String text)
    {
        if (0 >= _loglevel.compareTo(Verbosity.Error))
            log(text, Verbosity.Error);
    }

    /**
     * Logs the text at the Warning level
     *
     * @param text the text to log
     */
    public void warning(String text)
    {
        if (0 >= _loglevel.compareTo(Verbosity.Warning))
            log(text, Verbosity.Warning);
    }

    /**
     * Logs the text at the Info level
     *
     * @param text the text to log
     */
    public void info(String text)
    {
        if (0 >= _loglevel.compareTo(Verbosity.Info))
            log(text, Verbosity.Info);
    }

    /**
     * Logs the text at the Debug level.  Technically, I guess we should call this fine and finer, but the concept is the
     * same.
     *
     * @param text the text to log
     */
    public void debug(String text)
    {
        // Passes only when the level is Debug, the lowest value.
        if (0 >= _loglevel.compareTo(Verbosity.Debug))
            log(text, Verbosity.Debug);
    }

    /**
     * Sets the loglevel for this logger.
     *
     * @param loglevel what level to log
     */
    public void setLoglevel(Verbosity loglevel)
    {
        _loglevel = loglevel;
    }

    /**
     * Closes the instance Logger provided the logger can be closed without throwing an IOException
     */
    public static void closeInstance()
    {
        if (null != INSTANCE)
        {
            try
            {
                // INSTANCE is cleared only when close succeeds, so a failed close leaves the
                // instance set.
                INSTANCE.close();
                INSTANCE = null;
            }
            catch (IOException ioe)
            {
                BbSystemWrapper.logError(ioe.getMessage());
                ioe.printStackTrace(System.err);
            }
        }
    }

    /**
     * Gets the globally visible instance of this logger.
     *
     * @return the globally applicable instance of the logger
     */
    public static Logger getInstance()
    {
        return INSTANCE;
    }

    /**
     * Sets the root logger instance.
     *
     * @param logger the logger instance to use as the global logger instance
     */
    public static void setInstance(Logger logger)
    {
        // Replaces without closing the previous instance; unsynchronized static state.
        INSTANCE = logger;
    }
}
