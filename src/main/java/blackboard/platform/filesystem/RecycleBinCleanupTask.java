/*
 * Deletes old files from each virtual installation's recycle bin on a schedule. The retention
 * hours are read from the task properties in init. After that, execute walks every installation
 * returned by the manager. For each installation it sets that installation's context, finds its
 * recycle directory and purges it in two passes. The bb_tmp subfolder is purged with the shorter
 * temporary-file cutoff, and then the whole bin is purged with the general cutoff.
 */
package blackboard.platform.filesystem;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

/**
 * Task that will remove files older than a configured length of time from the recycle bin.
 */
@BackendProcess
public class RecycleBinCleanupTask extends SingletonTimerTask
{

  public final static String TASK_KEY = "bb.recyclebin.cleanup";

  private final static String LOCK_ID = "bb.recyclebin.cleanup.task";

  private final static String TEMP_FILE_DIR = "bb_tmp";

  private final static String TMP_HOURS = "retain-tmp-hours";

  private final static String HOURS = "retain-hours";

  private VirtualInstallationManager _vMgr;

  private ContextManager _cMgr;

  private int _hoursToRetainTmpFiles = 48; // by default, keep two days of tmp files

  private int _hoursToRetainOtherFiles = 168; // by default, keep one week of non-tmp files

  public RecycleBinCleanupTask()
  {
    super(LOCK_ID);
    _vMgr = VirtualInstallationManagerFactory.getInstance();
    _cMgr = ContextManagerFactory.getInstance();
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);

    Properties props = td.getTaskProperties();
    // A missing key keeps the default. A value that does not parse is logged together with the
    // value kept in its place.
    if (props.containsKey(TMP_HOURS))
    {
      try
      {
        _hoursToRetainTmpFiles = Integer.parseInt(props.getProperty(TMP_HOURS));
      }
      catch (NumberFormatException nfe)
      {
        LogServiceFactory.getInstance().logWarning(
            String.format("Invalid setting for %s: %s.  Using %d instead.", TMP_HOURS, props.getProperty(TMP_HOURS), _hoursToRetainTmpFiles));
      }
    }
    if (props.containsKey(HOURS))
    {
      try
      {
        _hoursToRetainOtherFiles = Integer.parseInt(props.getProperty(HOURS));
      }
      catch (NumberFormatException nfe)
      {
          LogServiceFactory.getInstance().logWarning(
              String.format("Invalid setting for %s: %s. Using %d instead.", HOURS, props.getProperty(HOURS), _hoursToRetainOtherFiles));
      }
    }
  }

  @Override
  public void execute() throws Exception
  {

    for (VirtualInstallation vi : _vMgr.getAllVirtualInstallations())
    {
      cleanupVI(vi);
    }

  }

  private void cleanupVI(VirtualInstallation vInst) throws Exception
  {
    // switch to the vi's context
    _cMgr.setContext(vInst);
    // The context is set before the file system service and recycle directory are looked up, so
    // these lookups happen with this installation current.
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    // get the recycle bin directory
    File recycleDir = fss.getRecycleDirectory();
    File tmpDir = new File(recycleDir, TEMP_FILE_DIR);

    Calendar cutoffTmp = Calendar.getInstance();
    // With the default of 48, the cutoff is the current time minus 48 hours.
    cutoffTmp.add(Calendar.HOUR, -_hoursToRetainTmpFiles);

    Calendar cutoff = Calendar.getInstance();
    cutoff.add(Calendar.HOUR, -_hoursToRetainOtherFiles);

    purgeOldFiles(tmpDir, cutoffTmp);
    // This pass also recurses into bb_tmp with the longer cutoff. With the default values,
    // anything older than 168 hours is also past the 48-hour cutoff.
    purgeOldFiles(recycleDir, cutoff);
  }

  private void purgeOldFiles(File parentDir, Calendar cutoff)
  {
    // listFiles returns null when the path is not a directory or cannot be read, so a missing
    // bb_tmp is skipped.
    File[] children = parentDir.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        Calendar lastModified = Calendar.getInstance();
        // The directory's time is captured before its children are purged, so removing them does
        // not make it look recent.
        lastModified.setTimeInMillis(child.lastModified());

        if (child.isDirectory())
        {
          // Recursing first lets the emptiness check below see the directory after its old
          // contents are gone.
          purgeOldFiles(child, cutoff);
        }

        // A file is deleted only if it is older than the cutoff. A directory is deleted only if it
        // is that old and is now empty.
        if (lastModified.before(cutoff) && (!child.isDirectory() || child.list().length == 0))
        {
          //File is old or an empty dir.  Delete.
          if (!FileUtil.delete(child))
          {
            // A failed delete is logged and the loop moves on to the remaining children.
            LogServiceFactory.getInstance().logError(String.format("Couldn't purge %s from recycle bin.", child.getAbsolutePath()));
          }
        }

      }
    }
  }

}
