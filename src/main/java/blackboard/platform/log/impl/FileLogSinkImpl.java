package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.event.LogEventListenerFactory;
import blackboard.platform.log.event.LogSinkEvent;
import blackboard.util.BbFileEncoding;
import blackboard.util.BbSystemWrapper;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.PropertiesReader;
import blackboard.util.ThreadUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;

/**
 * Drains the QueuedLogger on its own thread and writes each entry to the log file, or hands it to
 * cloud logging listeners when enabled. One instance owns one file channel and one reusable
 * buffer, which only the sink thread touches.
 */
public class FileLogSinkImpl implements LogSink, Runnable
{
  public static final String LOG_FILE = "logFile";
  public static final String CAN_LOGFILE_BE_RENAMED = "canLogFileBeRenamed";


  private QueuedLogger _logger;
  protected Thread _thread;
  private File _logFile;
  private FileChannel _logFileChannel;
  private ByteBuffer _buf;
  private boolean _useCloudLogging;

  /**
   * @see blackboard.platform.log.impl.LogSink#initLogSink(blackboard.platform.log.impl.QueuedLogger,
   *      blackboard.util.PropertiesReader, blackboard.platform.config.ConfigurationService)
   */
  @Override
  public void initLogSink(QueuedLogger logger, PropertiesReader logDefProps, ConfigurationService configService) throws InitializationException
  {
    _logger = logger;
    _logFile = configService.resolveFile(logDefProps.getProperty(LOG_FILE));
    try {
      // Cloud logging only applies to files inside the {blackboard}/logs directory.
      File logsDir = new File(configService.getBlackboardDir(), "logs");
      // Cloud logging needs both the bbconfig flag and the file lying under the logs directory.
      // Any failure while checking leaves it off, so entries go to the file.
      _useCloudLogging = Boolean.valueOf(configService.getBbProperty("bbconfig.cloud.logging.enabled")) && FileUtil.isFileInsideDirectory(logsDir, _logFile);
    } catch (Exception e) {
      // Ignore errors if we get them, log to a file instead.
      _useCloudLogging = false;
    }
    initialize();
  }

  @Override
  public void initialize() throws InitializationException
  {
    try {
      initializeFileChannel();
      _buf = ByteBuffer.allocate(BUFFER_SIZE_BYTES);
      // Reset before the thread is created so that a sink re-initialized after stop() loops again
      // instead of exiting at once.
      _closed = false;
    } catch (Exception ex) {
      throw new InitializationException("Error creating log file: " + ex, ex);
    }
    _thread = createSinkThread(_logFile);
  }

  private Thread createSinkThread(File logFile) throws InitializationException
  {
    try {
      final Runnable runnable = this;
      // create the thread with this class's loader as the context classloader
      return ThreadUtil.callWithContextClassLoader(new Callable<Thread>() {
        @Override
        public Thread call() throws Exception
        {
          // The thread is non-daemon, so the JVM waits for it until stop() ends the drain loop.
          Thread thread = new Thread(runnable, "FileLogSinkImpl (" + logFile + ")");
          thread.setPriority(Thread.NORM_PRIORITY);
          thread.setDaemon(false);
          return thread;
        }
      }, getClass().getClassLoader());
    } catch (Exception e) {
      throw new InitializationException(e);
    }
  }

  protected void initializeLogFile() throws IOException
  {
    // Locks on the File object so two sinks sharing the same File instance cannot both write the
    // marker into an empty file.
    synchronized (_logFile) {
      FileUtil.createNewFile(_logFile, true);
      // The UTF-8 marker is written only into an empty file; appending to an existing log never
      // repeats it.
      if (0 == FileUtil.size(_logFile)) {
        OutputStream out = null;
        try {
          out = new BufferedOutputStream(new FileOutputStream(_logFile));
          FileUtil.addFileMarker(out, BbFileEncoding.Utf8);
        } finally {
          IOUtil.silentClose(out);
        }
      }
    }
  }

  protected void initializeFileChannel() throws IOException
  {
    initializeLogFile();
    // Opened in append mode so restarts keep earlier content and the marker.
    FileOutputStream fos = new FileOutputStream(_logFile, true);
    _logFileChannel = fos.getChannel();
  }

  private static final int BUFFER_SIZE_BYTES = 8192;
  private static final int MAX_MESSAGE_FLUSH_PER_REV = 100;
  private static final int MAX_QUEUE_SIZE = 1000;
  private volatile boolean _closed = false;

  @Override
  public void start()
  {
    _thread.start();
  }

  @Override
  public void flush()
  {
    // ignore
  }

  @Override
  public void stop()
  {
    // Setting _closed first lets the run loop exit once the queue is empty; join then waits for
    // that drain before the channel is closed under it.
    _closed = true;
    try {
      if (_thread.isAlive()) {
        _logger.shutdown();
        _thread.join();
      }
      // Reached even when the thread never started or already ended, so the channel is always
      // closed here unless join is interrupted.
      _logFileChannel.close();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
      Thread.currentThread().interrupt();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void run()
  {
    // Don't insert code in here w/o reviewing the catch/finally loop below first...
    LogEntry logEntry = null;
    // Any exception ends the thread for good, and finally marks the sink closed, so later entries
    // stay queued and are never written.
    try {
      // Loop until _closed AND the queue is empty
      while (!_closed || _closed && _logger.numMessagesInQueue() > 0) {
        // nb: This should have an intervening delay/sleep/wait

        // Print queued messages in memory entirely to the log
        while ((logEntry = _logger.removeNextMessage()) != null) {


          // Format and publish the log entry
          write(logEntry);

          // Throttle the flushes from the logger a bit to avoid long-running spurts.  For example, a server error dump.
          int numToFlush = Math.min(_logger.numMessagesInQueue(), MAX_MESSAGE_FLUSH_PER_REV - 1);

          // Catch a full queue...
          if (_logger.numMessagesInQueue() > MAX_QUEUE_SIZE) {
            // There are too many messages in the queue.
            // The threads/flush rate should be adjusted accordingly
            BbSystemWrapper.println("WARNING: LOG QUEUE " + _logger._logFile + " REACHED MAX -- NEED TO ADJUST CONFIG.  SIZE: " + _logger.numMessagesInQueue());
            // Set numToFlush to at least the size of the excess
            numToFlush = Math.max(numToFlush, _logger.numMessagesInQueue() - MAX_QUEUE_SIZE);
            // Trace the new flush size:
            BbSystemWrapper.println("FLUSHING: " + numToFlush);
          }

          // Flushes extra entries in a burst. When the queue holds 1500 entries, at least 500 are
          // written before the outer poll resumes.
          for (int i = 0; i < numToFlush; i++) {
            // numToFlush never exceeds the queue size read just before, so this is non-null unless
            // another consumer drains the same queue.
            logEntry = _logger.removeNextMessage();
            write(logEntry);
          }
        }
      }
      // ...also, review the catch section below.
    } catch (Exception ex) {
      BbSystemWrapper.println("Thread: " + Thread.currentThread().getName());
      ex.printStackTrace();
      if (ex instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    } finally {
      _closed = true;
    }
  }

  protected void write(final LogEntry entry)
  {
    // Falls back to the file when cloud logging is off or no listener accepted the event.
    if (!_useCloudLogging || !fireLogEvent(entry)) {
      writeToFile(entry);
    }
  }

  private boolean fireLogEvent(LogEntry entry)
  {
    LogSinkEvent event = new LogSinkEvent(_logFile, entry);
    return LogEventListenerFactory.fireEvent(event);
  }

  /**
   * Actual write method.  If the message is longer than BUFFER_SIZE_BYTES, it will be flushed in
   * chunks according to the buffer size.
   */
  private void writeToFile(final LogEntry entry)
  {
    try {
      _buf.clear();
      String text = entry.toString();
      // Every entry ends with exactly one platform line separator unless the text already ends
      // with one.
      if (!text.endsWith(PlatformUtil.EOL())) {
        text += PlatformUtil.EOL();
      }
      byte[] bytes = text.getBytes("UTF-8");

      // After clear() this is the full 8192 bytes. A 20000-byte message goes out as 8192 + 8192 +
      // 3616.
      int remaining = _buf.remaining();
      // simple case scenario
      if (bytes.length <= remaining) {
        writeBytes(bytes, 0, bytes.length);
      } else {

        // write in chunks when message is bigger than buffer size
        int offset = 0;
        while (offset < bytes.length) {
          // Shortens the last chunk to what is left, so put() never reads past the array.
          if (remaining > bytes.length - offset) {
            remaining = bytes.length - offset;
          }
          writeBytes(bytes, offset, remaining);
          _buf.clear();
          offset += remaining;
          remaining = _buf.remaining();
        }

      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected void writeBytes(byte[] bytes, int offset, int length) throws IOException
  {
    _buf.put(bytes, offset, length);
    _buf.rewind();
    // The limit caps the write at the bytes just put. The buffer must be cleared before each call,
    // because put() starts at the current position.
    _buf.limit(length);
    // A single channel write per chunk; a partial write is not retried.
    _logFileChannel.write(_buf);

  }

}
