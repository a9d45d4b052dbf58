package blackboard.db.logging;

import blackboard.util.BbSystemWrapper;

import java.util.Stack;

/**
 * A simple logger class with support for logging and subcomponent timers.  Useful for if you want to log
 * at a base level but also time and see the results of various components.
 * <p/>
 * Instantiate this class and call .startTiming & stopTiming to see how long things take.
 */
public class DbSchemaLogger
{
    /**
     * Debug messages are shown unless setDebug(false) is called.
     */
    private boolean _debug = true;

    private final Stack<TimingData> _actionStack;

    /**
     * Null until setLogger is called; logInfo falls back to the system wrapper while it stays
     * null.
     */
    private Logger _logger = null;

    /**
     * Creates a new DbSchemaLogger that can be used to log and time things to the screen.
     */
    public DbSchemaLogger()
    {
        _actionStack = new Stack<TimingData>();
    }

    /**
     * Sets this logger to debug mode.  Messages marked as "debug" messages will be suppressed if set to false.
     */
    public void setDebug(boolean debug)
    {
        _debug = debug;
    }

    /**
     * Returns the Logger that this is using.
     */
    public Logger getLogger()
    {
        return _logger;
    }

    /**
     * Sets the logger to forward calls to
     */
    public void setLogger(Logger logger)
    {
        _logger = logger;
    }

    /**
     * Logs an error.
     *
     * @param t the error to log
     */
    public void logError(Throwable t)
    {
        // Like the other methods this falls back to the system wrapper when no logger is set.
        if (null != _logger)
        {
            _logger.error("!!");
            _logger.error(t);
        }
        else
        {
            BbSystemWrapper.println("!! " + t);
        }
    }

    /**
     * Logs an error.
     *
     * @param message the error to log
     */
    public void logError(String message)
    {
        // Goes out at info level with a "!!" marker rather than through the logger's error path.
        logInfo("!! " + message);
    }

    /**
     * Logs an informational message if we are in debug mode
     *
     * @param message the message to log
     */
    public void logDebug(String message)
    {
        if (_debug)
            logInfo("    == " + message);
    }

    /**
     * Logs an informational message.
     *
     * @param message the message to log
     */
    public void logInfo(String message)
    {
        if (null != _logger)
        {
            _logger.info(message);
        }
        else
        {
            BbSystemWrapper.println(message);
        }
    }

    /**
     * Starts timing the provided action
     *
     * @param action what is being timed
     */
    public void startTiming(String action)
    {
        // Timings nest as a stack: each stopTiming closes the most recent startTiming.
        _actionStack.push(new TimingData(action));
        logInfo("Starting:  " + action);
    }

    /**
     * Stops timing the last action.
     */
    public void stopTiming()
    {
        // Throws EmptyStackException when stopTiming runs more times than startTiming.
        TimingData timing = _actionStack.pop();
        logInfo("Completed: " + timing.getAction() + " after " + timing.stop() + "ms");
    }

    private static class TimingData
    {
        private String _action = null;
        private long _start = -1;

        private TimingData(String action)
        {
            _action = action;
            _start = System.currentTimeMillis();
        }

        private String getAction()
        {
            return _action;
        }

        private long stop()
        {
            // Wall-clock milliseconds, so a system clock change during the action skews the
            // result.
            return System.currentTimeMillis() - _start;
        }
    }
}
