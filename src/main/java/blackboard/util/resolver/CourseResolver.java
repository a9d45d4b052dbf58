package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * The course resolver will resolve the course specific template variables.
 */
public class CourseResolver implements ResolverComponent
{
  /** The Course instance that we are going to resolve to.
   */
  private Course _course = null;
  
  /** The Course instance that we are going to use for loading the course name.  When the name of the effective course is needed, we need
   * to pass back the name of the child course in the collaborate enrollment case.
   */
  private Course _courseForName = null;
  
  /** The membership of the current user in the course; used to find a linked child course and the user's role.
   * This will be non-null for those cases where an instructor has linked their membership to a collaborate course.
   */
  private CourseMembership _courseMembership = null;
  
  
  /**
   * The constructor takes in the course which is currently mapped to the
   * context.
   * 
   * @param course
   *          The course being thrown around
   */
  public CourseResolver(Course course)
  {
    _course = course;
  }
  
  /**
   * Supplying a membership lets the name-related methods show a linked child course and lets
   * "role" resolve.
   */
  public CourseResolver(Course course, CourseMembership courseMembership)
  {
    this(course);
    _courseMembership = courseMembership;
  }

  /**
   * Gets the keys for this resolver.
   * 
   * @return The keys for this resolver.
   */
  public String[] getKeys()
  {
    return new String[]
    { "course", "membership" };
  }

  /** Determine if we have an instructor who has a linked course, in which case we will show them the name of their child course
   * rather than the name of the automatic course.
   * 
   */
  private void setCourseForName()
  {
    // The chosen course is cached after the first call, so the child course is loaded at most once
    // for each resolver.
    if (_courseForName == null)
    {
      if (_courseMembership != null && RoleUtil.shouldSeeActualEnrolledCourseName(_courseMembership.getRole()))
      {
        // The current user's role should see the name of the course they are actually enrolled in
        Id childId = _courseMembership.getChildCourseId();
        if (Id.isValid(childId))
        {
          try
          {
            _courseForName = CourseDbLoader.Default.getInstance().loadById(childId);
            // Returns without falling back only when the child course has loaded. A load failure
            // is logged and falls through to _course.
            return;
          }
          catch(PersistenceException e)
          {
            LogServiceFactory.getInstance().logError("Failed to load course id " + childId.toExternalString(), e);
          }
        }
      }
      // Reached when there is no membership, the role should not see the enrolled name, the child
      // id is invalid, or the load failed.
      _courseForName = _course;
    }
  }

  /**
   * The resover will resolver the given template variables.
   * 
   * @param method
   *          The main method contained in the template variables
   * @param attributes
   *          The attributes contained in the template variables
   */
  public String resolve(String method, String[] attributes)
  {
    // A null course resolves every method to null, so the bundle is never looked up.
    if (_course != null)
    {
      try
      {
        BundleManager bundleMgr = BundleManagerFactory.getInstance();
        // The bundle is loaded before the method is checked, so even methods that don't need it
        // pay for the lookup, and a bundle failure breaks them too.
        BbResourceBundle bundle = bundleMgr.getBundle("common");
        if (method.equalsIgnoreCase("pk_string"))
        {
          // pk_string always uses the automatic course, never the linked child.
          return _course.getId().toExternalString();
        }
        else if (method.equalsIgnoreCase("course_id") || method.equalsIgnoreCase("id"))
        {
          // The name-related methods (course_id, id, crumb_id, course_name) use the child course
          // when the membership links one.
          setCourseForName();
          return _courseForName.getCourseId();
        }
        else if (method.equalsIgnoreCase("batch_uid"))
        {
          // batch_uid always comes from _course, even when a child course is linked.
          return _course.getBatchUid();
        }
        else if (method.equalsIgnoreCase("crumb_id"))
        {
          // For breadcrumbs, include both name and id
          setCourseForName();
          String title = _courseForName.getTitle();
          if (StringUtil.notEmpty(title))
          {
            // For example, a course titled "Biology" with id "BIO101" gives "Biology (BIO101)".
            // With an empty title, only the id is returned.
            return title + " (" + _courseForName.getCourseId() + ")";
          }
          return _courseForName.getCourseId();
        }
        else if (method.equalsIgnoreCase("service_level_label"))
        {
          if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
          {
            // return "Organization" 
            return bundle.getString("common.service_level_label.organization");
          }
          else
          {
            // return "Course" 
            return bundle.getString("common.service_level_label.course");
          }
        }
        else if (method.equalsIgnoreCase("service_level_label_lc"))
        {
          if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
          {
            // return "organization" 
            return bundle.getString("common.service_level_label_lc.organization");
          }
          else
          {
            // return "course" 
            return bundle.getString("common.service_level_label_lc.course");
          }
        }
        else if (method.equalsIgnoreCase("service_level_for_report_type"))
        {
          // The value is not localized, unlike the service_level_label values.
          return (_course.isOrganization()) ? "organization" : "course";
        }
        else if (method.equalsIgnoreCase("course_name"))
        {
          setCourseForName();
          return _courseForName.getTitle();
        }
        else if (method.equalsIgnoreCase("url"))
        {
          CourseFileManager cMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
              Course.DATA_TYPE);
          return cMgr.getWebRootDirectory(_course);
        }      
        else if (method.equalsIgnoreCase("role"))
        {
          // Without a membership or a role, the result is null.
          if( _courseMembership == null ) return null;
          CourseMembership.Role r = _courseMembership.getRole();
          if( r == null ) return null;
          return r.getIdentifier();
        }
        else
        {
          return null;
        }
      }
      catch(Exception e)
      {
        // Any failure, including bundle or file manager errors, is rethrown unchecked.
        throw new NestedRuntimeException(e);
      }
    }
    else
    {
      // if the course is null, return null
      return null;
    }
  }
}
