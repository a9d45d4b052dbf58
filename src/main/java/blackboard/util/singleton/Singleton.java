package blackboard.util.singleton;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * A lock on a lock file, tried when the object is made: {@link #isLockGranted()} tells whether this
 * holder got it. The holder releases it with {@link #close()}.
 */
public class Singleton
{
  private final File _lockFile;
  private FileChannel _channel;
  private FileLock _lock;

  Singleton( File lockFile )
  {
    _lockFile = lockFile;
    try
    {
      lockFile.getParentFile().mkdirs();
      _channel = FileChannel.open( lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE );
      // tryLock gives null when another process holds the lock. An overlap within this JVM throws
      // instead. Both mean the lock is not granted.
      _lock = _channel.tryLock();
    }
    catch ( IOException | OverlappingFileLockException e )
    {
      _lock = null;
    }
    if ( _lock == null )
    {
      // Close the channel when the lock is not granted, so no file handle stays open.
      close();
    }
  }

  public boolean isLockGranted()
  {
    return _lock != null;
  }

  /**
   * Fields are cleared at the end, so a second call does nothing.
   */
  public synchronized void close()
  {
    try
    {
      if ( _lock != null )
      {
        _lock.release();
      }
      if ( _channel != null )
      {
        _channel.close();
      }
    }
    catch ( IOException e )
    {
      // the lock goes with the channel
    }
    _lock = null;
    _channel = null;
  }

  public void removeLockFile()
  {
    // Deletes the file only; a lock held on it is left as is.
    _lockFile.delete();
  }

  public void removeLock()
  {
    removeLockFile();
  }
}
