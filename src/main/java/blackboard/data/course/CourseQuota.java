package blackboard.data.course;

import blackboard.data.course.size.CourseSize;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.KeyNotFoundException;

/**
 * Contains course quota information.
 * 
 * @deprecated
 * @see blackboard.data.course.size.CourseSize
 * @see blackboard.data.course.size.CourseSizeManager
 */
@Deprecated
public class CourseQuota
{

    /**
     * Create an instance of this class based on the course.
     * 
     * @param course
     * @throws KeyNotFoundException
     */
    protected CourseQuota(Course course) throws KeyNotFoundException
    {
      // A null course is rejected before any field derived from it is read.
      this._course = course;
      if (this._course == null)
      {
        throw new KeyNotFoundException(" Course cannot be found");
      }
      if (this._course != null)
      {
        // Community service level selects the "C" registry keys; every other level uses the "F"
        // keys.
        this._isOrg = (this._course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY);
      }
      // System limits are read once here, so later registry changes are not seen by this instance;
      // a missing key yields -1, and a non-numeric value throws NumberFormatException.
      this._systemAbsoluteLimit = this._isOrg ? Long.valueOf(SystemRegistryUtil.getString("Cquota_abs_limit", "-1")).longValue()
          : Long.valueOf(SystemRegistryUtil.getString("Fquota_abs_limit", "-1")).longValue();
      this._systemUploadLimit = this._isOrg ? Long.valueOf(SystemRegistryUtil.getString("Cquota_upload_limit", "-1")).longValue()
          : Long.valueOf(SystemRegistryUtil.getString("Fquota_upload_limit", "-1")).longValue();
      
      // Only KeyNotFoundException is absorbed; other failures from the size manager propagate to
      // the caller.
      try
      {
        CourseSize size = CourseSizeManager.getInstance().loadByCourseId(this._course.getId());
        this._currentCourseSize = size.getSizeTotal();
      } catch (KeyNotFoundException e)
      {
        // A course with no stored size record counts as empty rather than failing.
        this._currentCourseSize = 0L;
      }
    }

    public static CourseQuota createInstance(Course course) throws KeyNotFoundException
    {
        CourseQuota cq = new CourseQuota(course);
        return cq;
    }

    public Course getCourse()
    {
      return this._course;
    }

    /**
     * Returns the status of the quota enforcing system-wide indicator, <code>true</code> if quota is enforced.
     * 
     * @return boolean
     */
    public boolean getEnforceQuota()
    {
      // Read on every call rather than cached; only "Y" in any case enables enforcement, and
      // anything else, including a missing key, disables it.
      String strUseSystemLimit = this._isOrg ? SystemRegistryUtil.getString("Cquota_ind", "N")
          : SystemRegistryUtil.getString("Fquota_ind", "N");

      if ("Y".equalsIgnoreCase(strUseSystemLimit))
        return true;
      else
        return false;
    }

    /**
     * Returns the status of the upload enforcing system-wide indicator, <code>true</code> if the upload limit is enforced.
     * 
     * @return boolean
     */
    public boolean getEnforceUploadLimit()
    {
      // Same rule as the quota indicator: only "Y", case-insensitive, enables the upload limit.
      String strUseSystemLimit = this._isOrg ? SystemRegistryUtil.getString("Cquota_upload_limit_ind", "N")
          : SystemRegistryUtil.getString("Fquota_upload_limit_ind", "N");

      if ("Y".equalsIgnoreCase(strUseSystemLimit))
        return true;
      else
        return false;
    }

    /**
     * Returns the current course size.
     * 
     * @return long
     */
    public long getCourseSize()
    {
      return this._currentCourseSize;
    }

    /**
     * Returns the course absolute quota limit set by the system administrator.
     * 
     * @return long
     */
    public long getSystemAbsoluteLimit()
    {
      return this._systemAbsoluteLimit;
    }

    /**
     * Returns the course soft limit set by the system administrator.
     * 
     * @return long
     */
    public long getSystemSoftLimit()
    {
      // Unlike the absolute and upload limits, the soft limit is re-read from the registry on each
      // call and the field is overwritten.
      this._systemSoftLimit = this._isOrg ? Long.valueOf(SystemRegistryUtil.getString("Cquota_soft_limit", "-1")).longValue()
          : Long.valueOf(SystemRegistryUtil.getString("Fquota_soft_limit", "-1")).longValue();

      return this._systemSoftLimit;
    }

    /**
     * Returns the uploadable file limit set by the system administrator.
     * 
     * @return long
     */
    public long getSystemUploadLimit()
    {
      return this._systemUploadLimit;
    }

    /**
     * Returns the space remaining under the course absolute limit, never less than zero.
     * 
     * @return long
     */
    public long getCourseAbsoluteLimitRemainingSize()
    {
      // With the default -1 system limit this goes negative and is clamped, e.g. -1 - 500 gives 0.
      long lValue = getCourseAbsoluteLimit() - getCourseSize();

      return (lValue > 0L) ? lValue : 0L;
    }

    /**
     * Returns the course absolute quota limit, using the course value when the course override is set.
     * 
     * @return long
     */
    public long getCourseAbsoluteLimit()
    {
      // The course value is used only when the override flag is "Y" and the course value is
      // positive; a zero or negative course value falls back to the system limit even with the
      // override set.
      boolean bOverrideCoursePath = "Y".equalsIgnoreCase(CourseRegistryUtil.getString(this._course.getId(), "quota_override", "N"))
          && (getCourseAbsoluteLimitFromCourse() > 0L);
      long vCourseLimit = getCourseAbsoluteLimitFromCourse();
      long vSystemLimit = getSystemAbsoluteLimit();

      return bOverrideCoursePath ? vCourseLimit : vSystemLimit;
    }

    /**
     * Returns the course soft limit, using the course value when the course override is set.
     * 
     * @return long
     */
    public long getCourseSoftLimit()
    {
      // Same override rule as the absolute limit, keyed on "quota_override".
      boolean bOverrideCoursePath = "Y".equalsIgnoreCase(CourseRegistryUtil.getString(this._course.getId(), "quota_override", "N"))
          && (getCourseSoftLimitFromCourse() > 0L);

      return bOverrideCoursePath ? getCourseSoftLimitFromCourse() : getSystemSoftLimit();
    }

    /**
     * Returns the uploadable file limit, using the course value when the course upload override is set.
     * 
     * @return long
     */
    public long getCourseUploadLimit()
    {
      // Upload uses its own flag, "quota_upload_override", separate from the quota override.
      boolean bOverrideCoursePath = "Y".equalsIgnoreCase(CourseRegistryUtil.getString(this._course.getId(), "quota_upload_override", "N"))
          && (getCourseUploadLimitFromCourse() > 0L);
      long vCourseLimit = getCourseUploadLimitFromCourse();
      long vSystemLimit = getSystemUploadLimit();

      return bOverrideCoursePath ? vCourseLimit : vSystemLimit;
    }

    /** The course object. **/
    private Course _course;

    /** Whether the course is an organization. **/
    private boolean _isOrg = false;

    /** Course absolute quota limit set by the system administrator. **/
    private long _systemAbsoluteLimit = 0L;

    /** Course soft limit set by the system administrator. **/
    private long _systemSoftLimit = 0L;

    /** Uploadable file limit set by the system administrator. **/
    private long _systemUploadLimit = 0L;

    /** Current course file size. **/
    private long _currentCourseSize = 1024;

    /**
     * Returns the course absolute limit stored on the course.
     * 
     * @return long
     */
    private long getCourseAbsoluteLimitFromCourse()
    {
        return getCourse().getAbsoluteLimit();
    }

    /**
     * Returns the course soft limit stored on the course.
     * 
     * @return long
     */
    private long getCourseSoftLimitFromCourse()
    {
        return getCourse().getSoftLimit();
    }

    /**
     * Returns the course upload limit stored on the course.
     * 
     * @return long
     */
    private long getCourseUploadLimitFromCourse()
    {
        return getCourse().getUploadLimit();
    }
}
