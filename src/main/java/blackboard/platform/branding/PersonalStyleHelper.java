package blackboard.platform.branding;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reads the personal style choices of the user from the request.
 */
public class PersonalStyleHelper
{
  /**
   * Request parameter or session attribute that turns the high contrast colours on.
   */
  public static final String HIGH_CONTRAST = "highContrast";

  private PersonalStyleHelper()
  {
  }

  public static boolean isHighContrast(HttpServletRequest request)
  {
    // getSession(false) so that reading the setting never creates a session.
    HttpSession session = request.getSession(false);
    // Only a Boolean.TRUE attribute counts, not the string "true".
    if (session != null && Boolean.TRUE.equals(session.getAttribute(HIGH_CONTRAST)))
    {
      return true;
    }
    // Otherwise only the parameter decides: "true" in any case. An absent parameter gives false.
    return Boolean.parseBoolean(request.getParameter(HIGH_CONTRAST));
  }
}
