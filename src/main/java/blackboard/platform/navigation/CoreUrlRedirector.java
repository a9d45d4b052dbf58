package blackboard.platform.navigation;

import javax.servlet.http.HttpServletRequest;

/**
 * Extension point for redirection of (usually) core tools.
 */
public interface CoreUrlRedirector
{
  /**
   * The possible URLs to redirect where an identification constant is required 
   */
  enum CoreUrlIdentifier 
  {
    /**
     * Each constant is passed to redirectors to name the core URL being asked about.
     */
    CourseCalendar,
    InstitutionCalendar,
    PersonalCalendar,
    GradesInCourse,
    PortalGradesByCourse,
    MyGradesReturn,
  }
  
  /**
   * Redirector implementations are registered under this extension point; changing it detaches
   * existing registrations.
   */
  static final String EXTENSION_POINT_MODULE = "blackboard.platform";
  static final String EXTENSION_POINT = EXTENSION_POINT_MODULE + ".coreUrlRedirector";
  
  /**
   * @param coreUrlIdentifier Which URL is being checked for redirection
   * @param request Current context
   * @return The redirection URL if there is one, otherwise null.
   */
  public String getRedirectionUrl(CoreUrlIdentifier coreUrlIdentifier, HttpServletRequest request);
  
  /**
   * @param coreUrlIdentifier Which URL is being checked for redirection
   * @return True if this can potentially handle this url
   */
  public boolean canHandle(CoreUrlIdentifier coreUrlIdentifier);
  
}
