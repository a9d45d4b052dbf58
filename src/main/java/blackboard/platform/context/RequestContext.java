package blackboard.platform.context;

import blackboard.data.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request context stores a request's session, request, request URL, IP address, and the originating host.
 */
public interface RequestContext
{
  /**
   * Attribute key under which the guest user's locale is kept in the session.
   */
  static final String SESSION_LOCALE = "guest.session.locale";
  /**
   * Key for storing the HttpSession; how it is used is not shown here.
   */
  static final String HTTP_SESSION = "request.http_session";

  /**
   * Returns the Locale from the HTTP request
   */
  public String getBrowserLocale();

  /**
   * Returns the Locale stored in session for the guest user, and null if no guest user was seen.
   * (Does not take into account logged in user or session branding.)
   */
  public String getGuestSessionLocale();

  /**
   * Returns request parameter value from the request provided in the request context.
   * @param name      the name of the parameter
   * @return parameter value
   */
  public String getRequestParameter(String name);

  /**
   * Returns request attribute value from the request provided in the request context.
   * @param name      the name of the parameter
   * @return parameter value
   */
  public Object getRequestAttribute(String name);

  /**
   * Returns the request full request URL from the request provided in the request context.
   * @return String full request URL
   */
  public String getRequestUrl();

  /**
   * Returns the user stored in the current session.  If there is no current authenticated user,
   * returns the anonymous user, and null if there is no current session.
   * @return The user stored in the current session.
   */
  public User getSessionUser();
  /**
   * Returns the wrapped HTTP servlet request.
   * @return The wrapped HTTP servlet request.
   */
  public HttpServletRequest getRequest();

  /**
   * Returns the wrapped HTTP servlet session.
   * @return The wrapped HTTP servlet session.
   */
  public HttpSession getHttpSession();

  /**
   * Returns the Host/domain name portion of the request URL.
   * @return The Host/domain name portion of the request URL.
   */
  public String getHostName();

  /**
   * Returns the IP address from which the current request originated.
   * @return The IP address from which the current request originated.
   */
  public String getIPAddress();

  /**
   * Returns the Audit Container stored in the Request Context.
   * @return The Audit Container stored in the Request Context.
   */
  public AuditContainer getAuditContainer();
}
