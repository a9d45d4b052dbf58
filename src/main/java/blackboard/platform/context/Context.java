package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.session.BbSession;

import java.util.List;
import java.util.Map;

/**
 * A context stores a request's Course, Group, User, Content, Session, and Request Objects.
 */
@PublicAPI
public interface Context extends ContentContext,
                                 GroupContext,
                                 UserContext,
                                 CourseContext,
                                 SystemContext,
                                 RequestContext,
                                 Entitled,
                                 NavigationContext,
                                 TemporaryFileContext
{
  /**
   * Constant for the name "bbContext"; its use as a parameter or attribute key is not shown here.
   */
  public static final String PARAM_NAME = "bbContext";

  /**
   * True if a content context currently exists.
   * @return True if a content context currently exists.
   */
  boolean hasContentContext();

  /**
   * True if a user context currently exists.
   * @return True if a user context currently exists.
   */
  boolean hasUserContext();

  /**
   * True if a course context currently exists.
   * @return True if a course context currently exists.
   */
  boolean hasCourseContext();

  /**
   * True if a group context currently exists.
   * @return True if a group context currently exists.
   */
  boolean hasGroupContext();

  /**
   * True if a system context currently exists.
   * @return True if a system context currently exists.
   */
  boolean hasSystemContext();

  /**
   * True if a request context currently exists.
   * @return True if a request context currently exists.
   */
  boolean hasRequestContext();

  /**
   * Sets a key-value attribute using a <code>String</code>.
   * @param attributeName Key of the attribute.
   * @param attributeValue Value of the attribute.
   */
  void setAttribute(String attributeName, Object attributeValue);

  /**
   * Retrieves a value mapped by an attribute <code>String</code>.
   * @param attributeName Key of the attribute.
   * @return Value mapped to the attribute key.
   */
  Object getAttribute(String attributeName);

  /**
   * Returns a hash map of all session attributes.
   * @return All session attributes.
   */
  Map<String, Object> getAttributes();

  /**
   * Removes the session attribute corresponding to the provided attribute name, and
   * returns attribute value. If no attribute was registered within the current
   * session with the provided attribute name, null will be returned.
   * @param attributeName name of session attribute to remove.
   * @return Session attribute that was just removed
   * or null if attribute value was null or did not exist.
   */
  Object removeAttribute(String attributeName);

  /**
   * Returns the active session stored in the request context.
   * @return The active session stored in the request context.
   */
  BbSession getSession();

  /**
   * Returns the request Id.
   * @return The request Id.
   */
  String getRequestId();

  /**
   * Override context to ensure the correct context is being used.
   * The {@link OverrideType} can correctly recall the portal(s) and course menu categories for the panel.
   * @param contextOverride
   */
  public void setContextOverride(OverrideType contextOverride);

  /**
   * Returns the context override set by the admin panel
   * @return the override for the given context such as ADMIN_PANEL or GLOBAL_NAV_AREA
   */
  public OverrideType getContextOverride();

  /**
   * Provide a list of security contexts AS SET BY THE
   * CALLER ENDPOINT, based on the context handlers
   * that added them.  This is a convienient overall
   * lookup for ways to analyze the caller's context.
   *
   * @return <code>List&lt;SecurityContext&gt;</code>
   * of security contexts that were set by the caller.
   */
  public List<SecurityContext> getSecurityContexts();


  /**
   * Indicates which contexts to override when the context is not set properly
   */
  public static enum OverrideType {
    /**
     * ADMIN_PANEL and GLOBAL_NAV_AREA let setContextOverride force which portal and course menu
     * categories the panel recalls when the resolved context is not the right one.
     */
    ADMIN_PANEL,
    GLOBAL_NAV_AREA
  }


}
