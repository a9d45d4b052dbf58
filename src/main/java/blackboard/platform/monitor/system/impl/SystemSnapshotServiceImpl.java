/*
 * Creates, lists, looks up and deletes snapshot zip files in a snapshots folder under the data
 * directory. A snapshot is built inside a privileged action. A new SystemSnapshotImpl names the
 * file from the local host and the current time. The zip then gets, in order, a system-info.txt
 * entry (time, optional triggering event, JVM, OS and memory pool figures), a thread-dump.txt
 * entry, and one entry per registered log buffer. Listing parses each matching file name back into
 * a snapshot and sorts newest first, while lookup rebuilds the expected name for a given time.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.impl.MonitorServiceEx;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;
import blackboard.platform.monitor.log.impl.LogMonitorImpl;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.platform.monitor.memory.MemoryPoolInfo;
import blackboard.platform.monitor.system.SystemInfoServiceFactory;
import blackboard.platform.monitor.system.SystemSnapshot;
import blackboard.platform.monitor.system.SystemSnapshotService;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.zip.BbZipOutputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;

public class SystemSnapshotServiceImpl implements SystemSnapshotService
{
  public SystemSnapshotServiceImpl()
  {
    // The _snapshotDir field initializer has already run when this body starts, even though the
    // field is declared at the end. Failing to create the folder is only logged, and later writes
    // into it then fail with an IOException.
    if(!_snapshotDir.exists() && !_snapshotDir.mkdirs())
    {
      LogServiceFactory.getInstance().logWarning(
          "Unable to create snapshot dir: " + _snapshotDir);
    }
  }

  public File getSnapshotDir()
  {
    return _snapshotDir;
  }

  @Override
  public SystemSnapshot createSnapshot() throws IOException
  {
    // A null event means system-info.txt gets no Event section.
    return createSnapshot(null);
  }

  @Override
  public boolean deleteSnapshot(String filename) throws IOException
  {
    File dir = SystemSnapshotImpl.getSnapshotDirectory();
    File file = new File(dir, filename);
    // only files directly inside the snapshot directory may be deleted
    if(!dir.equals(file.getParentFile()) || ".".equals(file.getName())
        || "..".equals(file.getName()))
    {
      return false;
    }
    // A file that does not exist counts as already deleted, so the result is true.
    if(file.exists())
    {
      return FileUtil.delete(file);
    }
    else
    {
      return true;
    }
  }

  private void writeSystemInfo(BbZipOutputStream zip, SystemSnapshot snap,
      MonitorEvent<?> event) throws IOException
  {
    ZipEntry info = new ZipEntry("system-info.txt");

    try
    {
      zip.putNextEntry(info);
      // The writer is flushed but never closed, because closing it would close the zip stream that
      // later entries still need. The flush must come before closeEntry so buffered characters
      // land in this entry.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(zip, "UTF-8"));

      pw.println(new SimpleDateFormat().format(snap.getTime().getTime()));
      pw.println(SEPARATOR);
      pw.println();
      if(event != null)
      {
        pw.println("Event");
        pw.println(SEPARATOR);
        pw.println(event);
        pw.println(SEPARATOR);
        pw.println();
      }
      pw.println("JVM");
      pw.println(SEPARATOR);
      pw.println(SystemInfoServiceFactory.getInstance().getJvmInfo());
      pw.println(SEPARATOR);
      pw.println();
      pw.println("OS");
      pw.println(SEPARATOR);
      pw.println(SystemInfoServiceFactory.getInstance().getOsInfo());
      pw.println(SEPARATOR);
      pw.println();
      pw.println("Memory");
      pw.println(SEPARATOR);

      List<MemoryPoolInfo> pools = MemoryMonitorServiceFactory.getInstance().getMemoryPools();
      for(MemoryPoolInfo pool : pools)
      {
        pw.print(pool.getPoolName());
        pw.print(" - TYPE: " + pool.getMemoryType().name());
        MemoryUsage u = pool.getMemoryUsage();
        pw.print(" INIT: " + u.getInit());
        pw.print(" USED: " + u.getUsed());
        pw.print(" COMMITTED: " + u.getCommitted());
        // MemoryUsage reports -1 for init or max when undefined, so those columns can print -1.
        pw.print(" MAX: " + u.getMax());
        pw.println();

      }

      pw.println(SEPARATOR);
      pw.println();
      pw.flush();
    }
    finally
    {
      zip.closeEntry();
    }
  }

  private void writeThreadDump(BbZipOutputStream zip) throws IOException
  {
    ZipEntry info = new ZipEntry("thread-dump.txt");

    try
    {
      zip.putNextEntry(info);
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(zip, "UTF-8"));

      List<ThreadInfo> threads = ThreadMonitorServiceFactory.getInstance().getThreadDump();
      for(ThreadInfo thread : threads)
      {
        pw.print(thread.getThreadName());
        pw.print(" ID: " + thread.getThreadId());
        pw.println(" State: " + thread.getThreadState().name());
        // Each stack frame goes on its own tab-indented line, and a blank line separates threads.
        for(StackTraceElement ste : thread.getStackTrace())
          pw.println("\t" + ste);
        pw.println();
      }
      pw.flush();
    }
    finally
    {
      zip.closeEntry();
    }
  }

  private void writeLogBuffers(BbZipOutputStream zip) throws IOException
  {
    // One writer serves every log entry. Flushing after each buffer keeps one log's text from
    // spilling into the next entry.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(zip, "UTF-8"));

    @SuppressWarnings("unchecked")
    MonitorServiceEx<LogMonitor> mse = (MonitorServiceEx<LogMonitor>)LogMonitorServiceFactory.getInstance();
    for(LogMonitor monitor : mse.getRegisteredMonitors())
    {
      // Monitors of other types are skipped, since only LogMonitorImpl is used here for a log name
      // and buffer.
      if(monitor instanceof LogMonitorImpl)
      {
        LogMonitorImpl lmi = (LogMonitorImpl)monitor;
        ZipEntry log = new ZipEntry(sanitizeLogName(lmi.getLogName()));
        try
        {
          zip.putNextEntry(log);
          pw.println(lmi.getBuffer());
          pw.flush();
        }
        finally
        {
          zip.closeEntry();
        }
      }
    }
  }

  /**
   * Turns a log name into a zip entry name: back slashes become forward
   * slashes, leading slashes are removed, and the name is made to start with
   * "logs/" and end with ".log".
   */
  private String sanitizeLogName(String logName)
  {
    // Example: "\var\app.txt" becomes "/var/app.txt", then "var/app.txt", then "logs/var/app.txt",
    // and finally "logs/var/app.txt.log". A name already like "logs/a.log" comes back unchanged.
    logName = logName.replace('\\', '/');

    while(logName.startsWith("/"))
    {
      logName = logName.substring(1);
    }

    if(!logName.startsWith("logs/"))
    {
      logName = "logs/" + logName;
    }

    if(!logName.endsWith(".log"))
    {
      logName = logName + ".log";
    }

    return logName;
  }

  @Override
  public SystemSnapshot createSnapshot(final MonitorEvent<?> event)
      throws IOException
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<SystemSnapshot>()
      {
        @Override
        public SystemSnapshot run() throws IOException
        {
          SystemSnapshot snapshot = new SystemSnapshotImpl(getSnapshotDir(),
              Calendar.getInstance());

          BbZipOutputStream zip = new BbZipOutputStream(snapshot.getFile());
          try
          {
            // Entries are written one after another because each writer opens and closes its own
            // entry on the shared stream.
            writeSystemInfo(zip, snapshot, event);
            writeThreadDump(zip);
            writeLogBuffers(zip);
          }
          finally
          {
            // Flush and close run in finally, so the file is closed even when a writer throws.
            zip.flush();
            zip.close();
          }

          return snapshot;
        }
      });
    }
    catch(PrivilegedActionException err)
    {
      // Only checked exceptions are wrapped in PrivilegedActionException, and run declares only
      // IOException, so the cause is an IOException; unchecked exceptions leave doPrivileged
      // unwrapped.
      throw (IOException)err.getCause();
    }
  }

  @Override
  public List<SystemSnapshot> getSnapshots()
  {
    File files[] = getSnapshotDir().listFiles(FILTER);
    // listFiles returns null when the folder is missing or cannot be read, and that case yields an
    // empty list.
    if(files == null)
    {
      return Collections.emptyList();
    }
    List<SystemSnapshot> snapshots = new ArrayList<SystemSnapshot>(files.length);

    for(File file : files)
    {
      snapshots.add(new SystemSnapshotImpl(file));
    }

    Collections.sort(snapshots, new Comparator<SystemSnapshot>()
    {
      @Override
      public int compare(SystemSnapshot snap1, SystemSnapshot snap2)
      {
        // The arguments are reversed so the newest time sorts first.
        return snap2.getTime().compareTo(snap1.getTime());
      }
    });

    return Collections.unmodifiableList(snapshots);
  }

  @Override
  public SystemSnapshot getSnapshot(Calendar time) throws FileNotFoundException
  {
    // The name is rebuilt from the local host name and the time's exact milliseconds. Only a
    // snapshot made on this host at that exact millisecond is found. An absent or unreadable file
    // gives a FileNotFoundException carrying the file name.
    SystemSnapshot snapshot = new SystemSnapshotImpl(getSnapshotDir(), time);
    if(snapshot.getFile().canRead())
    {
      return snapshot;
    }
    else
    {
      throw new FileNotFoundException(snapshot.getFile().getName());
    }
  }

  /**
   * Resolved once per service instance; getSnapshotDirectory's RuntimeException aborts
   * construction.
   */
  private final File _snapshotDir = SystemSnapshotImpl.getSnapshotDirectory();
  private static final String SEPARATOR = "-----------------------------------------------";
  public static final FileFilter FILTER = new FileFilter()
  {
    @Override
    public boolean accept(File pathname)
    {
      // PATTERN is read only when accept runs, after class initialization, so it is set even
      // though it is declared below FILTER. find() needs only part of the name to match.
      return PATTERN.matcher(pathname.getName()).find();
    }
  };

  // snapshot_*.zip
  private static final Pattern PATTERN = Pattern.compile("snapshot_.*\\d*\\.zip");
}
