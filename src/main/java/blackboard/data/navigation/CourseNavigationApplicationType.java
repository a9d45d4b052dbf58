/*
 * Maps each platform feature constant to the application string it is stored under, and resolves a
 * string back to its constant by scanning the constants in declaration order.
 */
package blackboard.data.navigation;

import blackboard.util.StringUtil;

/**
 * Application strings that correspond to various features in the platform.
 */
public enum CourseNavigationApplicationType
{
  ADAPTIVE_RELEASE("avl_rule"),
  ADDRESS_BOOK("address_book"),
  ANNNOUNCEMENTS("announcements"),
  BASIC_LTI("blti"),
  BLOGS("blogs"),
  CALENDAR("calendar"),
  CHALK_TITLE_MGMT("chalkcourse"),
  /**
   * Still part of values(), so getTypeByApplicationString keeps returning it for its string.
   */
  @Deprecated
  COLLAB("collaboration"),
  CONTENT_AREA("content"),
  CONTENT_PLAYER("bb-cntplayer"),
  CS("bbcms"),
  CS_COPY_FILES("bbcms-extractor"),
  CS_LINK_CHECK("bbcms-linkcheck"),
  CS_PORTFOLIO("bbcms-portfolio"),
  CS_PORTFOLIO_HOMEPAGE("cs_portfolio_tool"),
  DISCUSSION_BOARD("discussion_board"),
  DROPBOX("dropbox"),
  EARLY_WARNING_SYSTEM("bb-retention"),
  EMAIL("course_email"),
  GLOSSARY("bb-glossary"),
  GOALS("learning_standards"),
  GRADE_CENTER("instructor_gradebook"),
  GROUPS("groups"),
  JOURNAL("journal"),
  MANUAL("manual"),
  MESSAGES("messages"),
  OBSERVER_TOOLS("observer_tools"),
  PERFORMANCE_DASHBOARD("performance_dashboard"),
  PERSONAL_INFO("personal_info"),
  REVIEW_STATUS("review_status"),
  ROSTER("course_roster"),
  SEND_EMAIL("send_email"),
  STAFF_INFO("staff_information"),
  STUDENT_GRADEBOOK("student_gradebook"),
  TASKS("tasks"),
  TOOLS_AREA("course_tools_area"),
  WIKI("Bb-wiki");
    
 
  /**
   * Assigned only in the constructor and never changed afterwards.
   */
  private String _applicationString;
  
  CourseNavigationApplicationType(String aApplicationString)
  {
    _applicationString = aApplicationString;
  }
  
  public String getApplicationString()
  {
    return _applicationString;
  }
  
  public static CourseNavigationApplicationType getTypeByApplicationString(String aApplicationString) throws IllegalArgumentException
  {
    // Linear scan over values(); the first constant whose string matches is returned, for example
    // blogs yields BLOGS.
    CourseNavigationApplicationType[] list = values();
    for (CourseNavigationApplicationType type : list)
    {
      // Matching goes through StringUtil.isEqual, so its handling of null and case decides which
      // strings match.
      if (StringUtil.isEqual(type.getApplicationString(), aApplicationString))
        return type;
    }
    // Reached only when no constant matches, so an unknown string fails with an exception instead
    // of returning null.
    throw new IllegalArgumentException("No course navigation application type found for the given application string: " + aApplicationString); //$NON-NLS-1$
  }
}
