/*
 * Describes one snapshot zip file and recovers its host name and creation time from the file name,
 * which follows snapshot_<hostname>_<millis>.zip. One constructor wraps an existing file. The
 * other builds the name from the local host and a given time and then parses it back, so both
 * paths fill the same fields the same way.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.monitor.system.SystemSnapshot;

import java.io.File;
import java.util.Calendar;

public class SystemSnapshotImpl implements SystemSnapshot
{
  private final File _snapshotFile;
  private final Calendar _snapshotTime;
  private final String _hostname;

  public SystemSnapshotImpl(File snapshotFile)
  {
    _hostname = getHostnameFromFile(snapshotFile);
    _snapshotTime = parseTime(snapshotFile);
    _snapshotFile = snapshotFile;
  }

  public SystemSnapshotImpl(File dir, Calendar time)
  {
    this(new File(dir, String.format(FORMAT, getLocalHostname(),
        time.getTimeInMillis())));
  }

  static String getHostnameFromFile(File file)
  {
    // the hostname lies between the first and the last underscore
    String filename = file.getName();
    int start = filename.indexOf('_');
    int end = filename.lastIndexOf('_');
    // Example: for "snapshot_my_host_12345.zip" the first underscore is at 8 and the last at 16,
    // giving "my_host". A name with one underscore ("snapshot_5.zip") or an empty host
    // ("snapshot__5.zip", where start is end - 1) falls back to the configured machine name.
    if(start >= end - 1 || -1 == start || -1 == end)
    {
      return ConfigurationServiceFactory.getInstance().getBbProperty(
          "bbconfig.appserver.machinename", "localhost");
    }
    else
    {
      return filename.substring(start + 1, end);
    }
  }

  private Calendar parseTime(File file)
  {
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(extractTime(file.getName()));
    return time;
  }

  @Override
  public File getFile()
  {
    return _snapshotFile;
  }

  @Override
  public Calendar getTime()
  {
    return _snapshotTime;
  }

  @Override
  public String getHostname()
  {
    return _hostname;
  }

  private static Long extractTime(String filename)
  {
    int start = filename.lastIndexOf('_');
    int end = filename.lastIndexOf('.');
    // Takes the digits between the last underscore and the last dot, for example 12345 from
    // "snapshot_host1_12345.zip". A non-numeric part makes parseLong throw NumberFormatException,
    // which escapes the constructor.
    return Long.parseLong(filename.substring(start + 1, end));
  }

  public static File getSnapshotDirectory()
  {
    try
    {
      return new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "snapshots");
    }
    catch(FileSystemException e)
    {
      // The exception is wrapped unchecked, so callers, including the service's field initializer,
      // fail outright when the data directory cannot be resolved.
      throw new RuntimeException(e);
    }
  }

  private static String getLocalHostname()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(
        "bbconfig.appserver.machinename", "localhost");
  }

  // snapshot_<hostname>_<millis>.zip
  private static final String FORMAT = "snapshot_%s_%d.zip";
}
