package blackboard.platform.context;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for manipulating the current context.
 */
@PublicAPI

public interface ContextManager extends CorePlatformService, SingletonService
{
  /**
   * True if there is a current context.
   * @return True if there is a current context.
   */
  boolean isContextSet();

  /**
   * Gets the current context.
   * @return The current context.
   * @throws UnsetContextException An exception thrown to indicate that the context has not been set.
   */
  Context getContext() throws UnsetContextException;

  /**
   * Sets the context in the service given a request.
   * @param request The request used to resolve the context.
   * @return The current context.
   */
  Context setContext(HttpServletRequest request);

  /**
   * Creates a new a context in the service given a virtual host.
   * @param virtualHost The virtual host used to resolve the context.
   * @return The updated current context.
   */
  Context setContext(VirtualHost virtualHost);

  /**
   * Creates a new a context in the service given a virtual installation.
   * @param virtualInstallation The virtual installation used to resolve the context.
   * @return The updated current context.
   */
  Context setContext(VirtualInstallation virtualInstallation);

  /**
   * Sets the context in the service given user, course, group, content, and system context Ids.
   * @param userContextId Id used to create the user context.
   * @param courseContextId Id used to create the course context.
   * @param groupContextId Id used to create the group context.
   * @param contentContextId Id used to create the content context.
   * @param systemContextId Id used to create the system context.
   * @return The updated current context.
   */
  Context setContext(Id userContextId, Id courseContextId, Id groupContextId,
 Id contentContextId, Id systemContextId);

  /**
   * Removes any context.
   */
  void releaseContext();

  /**
   * Will update an existing context from the values found in the request.  If the request parameters do not match those in the current context,
   * it will throw an exception.
   *
   * @param request
   *          The request.
   */
  void refreshContext(HttpServletRequest request);

  /**
   * Will update an existing context from the values found in the context.  If the context Ids do not match those in the current context,
   * will throw an exception.
   *
   * @param systemContextId
   *          The context Id.
   */
  void refreshContext(Id systemContextId);

  /**
   * Atttempts to remove the current context and all related memory caches.
   */
  void purgeContext();

}
