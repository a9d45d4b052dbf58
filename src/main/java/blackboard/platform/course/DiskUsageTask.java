/*
 * Measures disk usage for each course and stores it as a course size record. execute takes course
 * id strings from getCourses, which here returns courses active within the active-days window.
 * calculateDiskUsage then loads each course and fills a new or existing record with three sizes:
 * the legacy directory, the content system home folder and the protected area. It saves the record
 * and may queue a soft limit notification. init must run before execute because it creates the
 * log, and the static day count is shared with subclasses that override getCourses.
 */
package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.data.course.size.CourseSize;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.impl.NautilusQuotaNotifyModule;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UnitUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * DiskUsageTask
 */
@BackendProcess
public class DiskUsageTask extends SingletonTimerTask 
{
  public static final String TASK_KEY = "bb.disk_usage";
  
  private static final String ACTIVE_DAYS = "active-days";
  private static final String LOCK_ID = "bb.disk.usage.task";
  
  /**
   * Stays null until init runs; the full-run subclass sets it in its constructor instead.
   */
  protected Log _log = null;
  
  /**
   * Static, so a value parsed in any init applies to every instance, including the full-run
   * subclass via getActiveDays.
   */
  private static int _activeDays = 30;
  
  public DiskUsageTask()
  {
    this(LOCK_ID);
  }
  
  /**
   * Creates a new instance of the DiskUsageTask
   */
  DiskUsageTask(String lockId)
  {
    // The package-private path lets the full-run subclass pass its own lock id instead of LOCK_ID.
    super(lockId);
  }

  /**
   * A missing active-days key keeps the current value, and a non-numeric one such as "abc" logs a
   * warning and keeps it too.
   */
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _log = LogServiceFactory.getInstance().getDefaultLog();
    
    Properties props = td.getTaskProperties();
    if(props.containsKey(ACTIVE_DAYS))
    {
      try
      {
        _activeDays = Integer.parseInt((String)props.get(ACTIVE_DAYS));
      }
      catch(NumberFormatException except)
      {
        _log.logWarning("Invalid setting for " + ACTIVE_DAYS + "; using " + _activeDays + " instead");
      }
    }
  }
  
  protected static int getActiveDays() 
  {
    return _activeDays;
  }

  /**
   * The kilobyte figure uses integer division, so 1,500 bytes logs as 1 kb.
   */
  public void execute() throws Exception
  {
    long total = 0;
    for(String courseId : getCourses())
    {
      total += calculateDiskUsage(courseId);
    }
    _log.logDebug("DiskUsageTask: Total course disk usage: " + (total / 1024) + " kb");
  }
  
  /**
   * Row data is gathered into the captured list, so processRow returns null; the first column is
   * used as the course id string.
   */
  protected List<String> getCourses() throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("diskusage/course_activity/diskusage.course_active_within_N_days");
    query.setValue("num_of_days", getActiveDays());
    final List<String> activeCourses = new ArrayList<String>();
    query.setRowHandler(new RowHandler() {
      public Object processRow(SelectQuery q, ResultSet rst)
        throws SQLException, PersistenceException
      {
        activeCourses.add(rst.getString(1));
        return null;
      }
    });
    query.run();
    return activeCourses;
  }

  /**
   * Each source sits in its own try, so one failing source leaves only its size unset. A
   * PersistenceException from loading the course or saving skips the rest; the method then returns
   * 0 if no record exists, or otherwise the total of the sizes already set.
   */
  private long calculateDiskUsage(String courseId)
  {
    CourseSize courseSize = null;
    
    try
    {
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      Course course = CourseDbLoaderEx.Default_2.getInstance().loadByCourseIdIgnoreRowStatus(courseId);
      
      // first see if there already is an existing record for this course size. If not, create one
      try
      {
        courseSize = CourseSizeManager.getInstance().loadByCourseId(course.getId());
      }
      catch(KeyNotFoundException except)
      {
        courseSize = new CourseSize(course.getId());
      }
      
      try
      {
        // Find the size of the blackboard directory to determine legacy size
        CourseFileManager fMgr = (CourseFileManager)fss.getFileManager(Course.DATA_TYPE);
        File courseDir = fMgr.getRootDirectory(courseId);
        
        courseSize.setSizeLegacyFiles(getDirectorySize(courseDir));
      }
      catch(FileSystemException except)
      {
        _log.logDebug("No course directory exists on file system", except);
      }
      
      // Find the size of the files in the content system home folder
      long maxCourseSize = -1;
      try
      {
        DocumentManagerEx dMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        ResourceFolder rf = dMgr.loadFolder(ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course));
        
        courseSize.setSizeCourseFiles(rf.getFileSize());
        maxCourseSize = rf.getDirectoryQuota();
      }
      catch(Exception e)
      {
        // Any exception is caught here, leaving the course files size and the quota unset.
        _log.logDebug("Could not retrieve disk usage for the course " + courseId + " on CS", e);
      }
      
      // Find the size of the files in the course protected area
      try
      {
        PrivateDocumentManager pMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        // An empty path addresses the root of the protected area; only KeyNotFoundException is
        // caught, and other persistence errors reach the outer handler.
        courseSize.setSizeProtectedFiles(pMgr.loadResource(course, "").getFileSize());
      }
      catch(KeyNotFoundException e)
      {
        _log.logDebug("Could not retrieve disk usage for the private documents of course " + courseId, e);
      }
      
      // Calculate and store the course total size.
      _log.logDebug("DiskUsageTask: Course " + courseId + " disk usage " + (courseSize.getSizeTotal() / 1024) + " kb");

      // Saving comes first, so the size is stored even if the notification fails.
      CourseSizeManager.getInstance().save(courseSize);
      sendNotification(courseSize, maxCourseSize);
    }
    catch(PersistenceException e)
    {
      _log.logError("Unable to update course disk usage for course " + courseId, e);
    }
    
    return (null == courseSize) ? 0 : courseSize.getSizeTotal();
  }

  /**
   * Only the content system files size is compared, not the total. A course soft limit of 0 falls
   * back to the system default for courses or organizations, and the limit must be positive.
   * Example: with a limit of 500, 600 bytes queues a notice and 500 does not.
   */
  private void sendNotification(CourseSize courseSize, long maxCourseSize)
  {
    Long courseFilesSize = courseSize.getSizeCourseFiles();
    Course course = courseSize.getCourse();
    long softLimitSize = DiskUsageUtil.getSoftLimitSize(course);
    if(DiskUsageUtil.isDiskLimitSet(softLimitSize) && courseFilesSize != null && courseFilesSize > softLimitSize)
    {
      try
      {         
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
        String totalSizeStr = UnitUtil.toUnitbytes(courseFilesSize.longValue());
        String hardLimitStr = maxCourseSize >= 0 ? UnitUtil.toUnitbytes(maxCourseSize)
            : bundle.getString("email.soft.limit.unlimited");
        NautilusQuotaNotifyModule.addNotification(course, totalSizeStr, hardLimitStr);
      }
      catch(Exception e)
      {
        _log.logError("Unable to add the soft limit notification for course: " + course.getCourseId(), e);
      }      
    }
  }

  /**
   * Recursively calculates the size of this directory and all subdirectories.
   * 
   * @param dir The directory to start from
   * @return The size of this directory + any subdirectories
   */
  private long getDirectorySize(File dir)
  {
    // listFiles gives null for a non-directory or an unreadable path, so the result is 0; entries
    // that are neither file nor directory are logged and skipped.
    long size = 0;
    File[] entries = dir.listFiles();
    
    if(null != entries)
    {
      for(File entry : entries)
      {
        if(entry.isDirectory())
        {
          size += getDirectorySize(entry);
        }
        else if(entry.isFile())
        {
          size += entry.length();
        }
        else
        {
          _log.logWarning("DiskUsageTask: Unknown file type: " + entry);
        }
      }
    }
    
    return size;
  }
}
