package blackboard.db.logging;

/**
 * Abstract logging class that writes out to some kind of text-based output stream.  By text-based, we mean
 * characters.  So System.err.  Or a ByteArrayOutputStream.
 */
public abstract class TextBasedLogger extends AbstractLogger
{
    private static final String PROGRESS_CHAR = "#";
    private static final int PROGRESSBAR_SIZE = 50;

    //variables to track state within the progress bar.
    private boolean _progressDirty = false;   //has new information been set since the last update
    private int _progressLast = 0;            //where the progress bar last logged
    private boolean _progressLogged = false;  //have we ever logged progress since the last start/stop/other?
    private int _progressSize = -1;
    private String _lastStatus = "Progress";

    protected TextBasedLogger()
    {
    }

    /**
     * Cleans up state before we can start writing out a message to our character stream.
     */
    protected void log()
    {
        // -1 means no progress bar is active.
        if (-1 != _progressSize)
        {
            // Marks the bar dirty so the next setProgress prints the status label again after this
            // message breaks the line.
            _progressDirty = true;

            //if we see something else, but we've previously logged some progress, we have to prepare to stop this
            //progress bar.  In this case, we will log a newline
            if (_progressLogged)
            {
                writeln("");
                _progressLogged = false;
            }
        }
    }

    /**
     * Logs some kind of message out to the text-based stream.
     *
     * @param text the text to write.  Should not add anything to the default text sent to this method.
     */
    protected abstract void write(String text);

    /**
     * Logs out a message to the text-based stream, and adds appropriate newlines and other line baggage.
     *
     * @param text the text to write.  Should write this, plus a newline to the end.
     */
    protected abstract void writeln(String text);

    /**
     * Cleans up whatever the final state is for apppending to the text stream.
     */
    protected abstract void flush();

    @Override
    public void log(String text, Verbosity loglevel)
    {
        if (null != text)
        {
            // Clean up state
            log();

            writeln(text);
        }
    }

    @Override
    public void startProgress(int length, String status)
    {
        if (null != status && !_lastStatus.equals(status))
        {
            _lastStatus = status;
            _progressDirty = true;
        }

        // Example: a length of 101 is stored as 100.
        _progressSize = length;

        //drop it down a count from 1..max to 0..max-1
        if (0 < _progressSize)
            _progressSize--;
        else if (-1 == _progressSize)
        {
            //a length of -1 ends any running progress bar
            setProgress(0, status);
        }
    }

    @Override
    public void setProgress(int progress, String status)
    {
        // A size of 0 or less means no bar is active, and it also avoids dividing by zero below.
        if (_progressSize <= 0)
        {
            stopProgress();
            return;
        }

        //progress is reported in steps of 2%, one character on the progress bar per step
        int i = (100 * progress) / _progressSize;
        int progress_increment = 2;
        // Nothing is drawn until progress has moved at least 2% past the last drawn point.
        if (i < (_progressLast + progress_increment))
        {
            return;
        }

        if (_progressDirty || _progressLast < progress_increment)
        {
            StringBuilder buf = new StringBuilder();
            buf.append(_lastStatus).append(": ");

            // Redraws the characters already shown, so a re-labelled bar starts out at its earlier
            // length.
            for (int j = 0; j < _progressLast; j += progress_increment)
            {
                buf.append(PROGRESS_CHAR);
            }

            write(buf.toString());

            //note the reason this is here is because when we have multiple threads running, we may end up
            // with multiple progress bars.  This mixes up who "owns" which status message, etc.  So in some
            // ways, this suppresses output, so that the next status message will be set whenever we next write
            // something.  So as long as this gets set whenever a new thread is writing out a progress bar, we
            // will mark those progress bars accurately.  But if it is not set, we will end up issuing the
            // _lastStatus variable when we shouldn't.
            _progressDirty = false;
        }

        for (; _progressLast < i; _progressLast += progress_increment)
        {
            write(PROGRESS_CHAR);
            flush();
        }

        _progressLogged = true;
    }

    @Override
    public void stopProgress()
    {
        // Ends the line only when something was drawn; the status label is kept for the next bar.
        if (_progressLast > 0)
            writeln("");

        _progressDirty = false;
        _progressLast = 0;
        _progressSize = -1;
    }
}
