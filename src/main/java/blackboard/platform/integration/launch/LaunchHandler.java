/*
 * Turns a launch type and an object id into an internal webapp URL that callers read through
 * getLaunchUrl. Type lists the launch kinds, ties each to the data type of its id, and converts to
 * and from the name used in query strings. The constructor runs one init method per type, which
 * sets _launchUrl; the ones that read the request context add the current course id when a course
 * is in context, and those that catch exceptions log them and leave the URL null.
 */
package blackboard.platform.integration.launch;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.gradebook.impl.GradebookUrlUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.CourseXO;
import blackboard.platform.integration.exchange.ExchangeObject;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UrlUtil;

public class LaunchHandler {

  /**
   * Constant names are the external form, so renaming a constant changes the strings that
   * fromExternalString accepts.
   */
  public static enum Type {
    Course(blackboard.data.course.Course.DATA_TYPE),
    UserAdminAdd(User.DATA_TYPE),
    UserAdminModify(User.DATA_TYPE),
    UserAdminPasswordChange(User.DATA_TYPE),
    UserAdminCourseEnrollment(blackboard.data.course.Course.DATA_TYPE),
    CourseAdminProperties(blackboard.data.course.Course.DATA_TYPE),
    CourseAdminAdd(blackboard.data.course.Course.DATA_TYPE),
    CourseAdminEnrollment(blackboard.data.course.Course.DATA_TYPE),
    PersonalInfo(User.DATA_TYPE),
    PersonalInfoPasswordChange(User.DATA_TYPE),
    StudentCoursesView(blackboard.data.course.Course.DATA_TYPE);

    Type(DataType dataType) {
      _dataType = dataType;
    }

    public String toExternalString() {
      return this.name();
    }

    public DataType getDataType() {
      return _dataType;
    }

    /**
     * Uses Enum.valueOf, so an unknown or differently cased name throws IllegalArgumentException
     * and null throws NullPointerException.
     */
    public static Type fromExternalString(String str) {
      return Type.valueOf(str);
    }

    /**
     * Only CourseXO maps to a type; any other exchange object, including null, raises
     * IntegrationException.
     */
    public static Type fromXO(ExchangeObject xo) throws IntegrationException {
      if (xo instanceof CourseXO)
        return Type.Course;
      throw new IntegrationException("Unrecognized object");
    }

    private DataType _dataType = null;
  }
  /**
   * Set by the one init method chosen in the constructor; null if that method caught an exception.
   */
  private String _launchUrl = null;
  private String _returnUrl = null;

  /**
   * UserAdminAdd, CourseAdminAdd, PersonalInfo and PersonalInfoPasswordChange ignore id, and only
   * Course uses url; a null id throws NullPointerException from the types that call
   * toExternalString on it outside a catch.
   */
  public LaunchHandler(Type type, Id id, String url) throws IntegrationException {
    switch (type) {
      case Course:
        initForCourseType(id, url);
        break;
      case UserAdminModify:
        initForUserAdminModifyType(id);
        break;
      case UserAdminAdd:
        initForUserAdminAddType();
        break;
      case UserAdminPasswordChange:
        initForAdminPasswordChangeType(id);
        break;
      case UserAdminCourseEnrollment:
        initForUserAdminCourseEnrollmentType(id);
        break;
      case CourseAdminAdd:
        initForCourseAdminAddType();
        break;
      case CourseAdminProperties:
        initForCourseAdminPropertiesType(id);
        break;
      case CourseAdminEnrollment:
        initForCourseAdminEnrollmentType(id);
        break;
      case PersonalInfo:
        initForPersonalInfoType();
        break;
      case PersonalInfoPasswordChange:
        initForPersonalInfoPasswordChangeType();
        break;
      case StudentCoursesView:
        initForStudentCoursesViewType(id);
        break;
      // Reached only by a Type constant added without a matching case here.
      default: {
        final String str = "This code should be updated to handle the new type [%s]";
        throw new IntegrationException(String.format(str, type.name()));
      }
    }
  }

  public String getLaunchUrl() {
    return _launchUrl;
  }

  /**
   * An unset return URL maps to an empty string; otherwise the URL is encoded so it can sit inside
   * a query parameter value.
   */
  public String getReturnUrl() {
    if (_returnUrl == null) {
      return "";
    }

    return UrlUtil.encodeUrl(_returnUrl);
  }

  public boolean getUserHasAccess() {
    return false;
  }


  /**
   * Builds the course entry URL, optionally pointing at a task page inside the course.
   *
   * @param id Id
   * @param defaultUrl String
   */
  private void initForCourseType(Id id, String defaultUrl) {
    // For example, an id whose external string is _5_1 with a defaultUrl of /x?a=1 gives
    // courseMain?course_id=_5_1&task=true&src= followed by /x?a=1 in encoded form.
    _launchUrl = "/webapps/blackboard/execute/courseMain?course_id=" + id.toExternalString();
    if (defaultUrl != null) {
      _launchUrl += "&task=true&src=" + UrlUtil.encodeUrl(defaultUrl);
    }
  }

  private void initForUserAdminModifyType(Id id) {
    try {
      // A course context selects the course_modify mode and adds the course id; without one the
      // system_modify mode is used.
      if (ContextManagerFactory.getInstance().getContext().hasCourseContext()) {
        _launchUrl = "/webapps/blackboard/execute/editUser?context=course_modify&user_id=" + id.toExternalString();
        _launchUrl = appendCourseIdQueryStringIfCourseInContext(_launchUrl);
      } else {
        _launchUrl = "/webapps/blackboard/execute/editUser?context=system_modify&user_id=" + id.toExternalString();
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("", e);
      _launchUrl = null;
    }
  }

  /**
   * @description This method append course_id query string into the url if a course context already exist.
   * @param originalUrl String This is an url to be appended with course_id query string if a course already exist.
   * @return the appended url if a course context already exists, if not, return original url.
   */
  private String appendCourseIdQueryStringIfCourseInContext(String originalUrl) {
    // Reads the current context again, so with no course in context the URL comes back unchanged
    // rather than failing on a null course id.
    if (ContextManagerFactory.getInstance().getContext().hasCourseContext()) {
      Id currentCourseInContext = ContextManagerFactory.getInstance().getContext().getCourseId();
      return UrlUtil.addParameterToUrl(originalUrl, "course_id", currentCourseInContext.toExternalString(), false);
    }
    return originalUrl;
  }

  private void initForUserAdminAddType() {
    _launchUrl = "/webapps/blackboard/execute/editUser?context=system_add";
  }
  
  private void initForAdminPasswordChangeType(Id userId) {
    try {
      _launchUrl = "/webapps/blackboard/execute/changePassword?user_id=" + userId.toExternalString();
      _launchUrl = appendCourseIdQueryStringIfCourseInContext(_launchUrl);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("", e);
      _launchUrl = null;
    }
  }

  private void initForPersonalInfoType() {
    _launchUrl = "/webapps/blackboard/execute/editUser?context=self_modify";
  }

  private void initForPersonalInfoPasswordChangeType() {
    _launchUrl = "/webapps/blackboard/execute/userChangePassword?navItem=my_inst_personal_change_password";
  }

  /**
   * Builds the same URL as the course-admin enrollment type; both expect a course id.
   */
  private void initForUserAdminCourseEnrollmentType(Id id) {
    _launchUrl = "/webapps/blackboard/execute/courseEnrollment?sourceType=COURSES&course_id=" + id.toExternalString();
  }
  
  private void initForCourseAdminEnrollmentType(Id courseId) {
    _launchUrl = "/webapps/blackboard/execute/courseEnrollment?sourceType=COURSES&course_id=" + courseId.toExternalString();
  }

  private void initForCourseAdminAddType() {
    _launchUrl = "/webapps/blackboard/execute/editCourseManager?context=ADD&sourceType=COURSES";
  }

  private void initForCourseAdminPropertiesType(Id id) {
    _launchUrl = "/webapps/blackboard/execute/editCourseManager?sourceType=COURSES&context=MODIFY&course_id=" + id.toExternalString();
  }

  /**
   * Delegates to the gradebook My Grades URL builder with the "portal" mode string.
   */
  private void initForStudentCoursesViewType(Id id) {
    _launchUrl = GradebookUrlUtil.getMyGradesUrl(id, "portal");
  }

}
