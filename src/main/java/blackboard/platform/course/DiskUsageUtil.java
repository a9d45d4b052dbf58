package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.util.StringUtil;
import blackboard.util.UnitUtil;

/**
 * Soft limits are in bytes on a course and in megabyte strings in the system registry; values of
 * zero or below mean no limit.
 */
public class DiskUsageUtil
{
  // course soft limit size key
  private static final String COURSE_SOFT_LIMIT_SIZE = "bbcms_course_soft_limit_size";
  
  // org soft limit size key
  private static final String ORG_SOFT_LIMIT_SIZE = "bbcms_org_soft_limit_size";
  
  public static final long UNLIMITED_QUOTA = -1;

  /**
   * Get the soft limit size for current course.
   * 
   * @param course, instance of Course.
   * @return the soft limit in number of bytes.
   *         If soft limit has not been set, return the system default value.
   */
  public static long getSoftLimitSize(Course course)
  {
    long softLimitSize = course.getSoftLimit();
    if(0 == softLimitSize)
      return UnitUtil.toBytesFromMBStr(getSystemDefaultSoftLimitSize(!course.isOrganization()));

    return softLimitSize;
  }
  
  /**
   * Check whether the disk usage limit is set.
   * 
   * @param limitSize
   *          the disk usage limit size in bytes.
   * @return true, the disk usage limit is set
   *         false, the disk usage limit is not set
   */
  public static boolean isDiskLimitSet(long limitSize)
  {
    // Only a positive size counts as a limit, so both 0 and UNLIMITED_QUOTA mean unlimited.
    if (limitSize > 0)
      return true;
    return false;
  }
  
  /**
   * Get the soft limit size in bytes.
   * @param softLimitSizeInMbStr soft limit size in mb string.
   * @return soft limit size in bytes.
   *         if the size is not set, return UNLIMITED_QUOTA.
   */
  public static long getSafeSoftLimit(String softLimitSizeInMbStr) {
    long softLimitBytes = UnitUtil.toBytesFromMBStr(softLimitSizeInMbStr);
    if (DiskUsageUtil.isDiskLimitSet(softLimitBytes))
      return softLimitBytes;
    else
      return UNLIMITED_QUOTA;
  }
  
  /**
   * Get system soft limit size.
   * 
   * @param isCourse
   * @return system soft limit size
   */
  public static String getSystemDefaultSoftLimitSize(boolean isCourse)
  {
    String key = isCourse ? COURSE_SOFT_LIMIT_SIZE : ORG_SOFT_LIMIT_SIZE;
    String softLimitSize = SystemRegistryUtil.getString(key, String.valueOf(UNLIMITED_QUOTA));
    // An empty stored value is treated like a missing one and becomes the unlimited sentinel.
    if(StringUtil.isEmpty(softLimitSize)){
      softLimitSize = String.valueOf(UNLIMITED_QUOTA);
    }
    return softLimitSize;
  }
  
  /**
   * Set the soft limit in System registry
   * 
   * @param isCourse true for course; false for organization
   * @param softLimitSize soft limit size
   */
  public static void setSoftLimitSize(boolean isCourse, String softLimitSize)
  {
    String key = isCourse ? COURSE_SOFT_LIMIT_SIZE : ORG_SOFT_LIMIT_SIZE;
    SystemRegistryUtil.setString(key, softLimitSize);
  }
}
