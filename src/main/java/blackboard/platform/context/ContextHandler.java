package blackboard.platform.context;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface describing the bean to be used for providing a customized context resolution
 * capability instead of relying entirely on the core base configuration.
 *
 */
public interface ContextHandler
{

  /**
   * Extension point definiton for contextHandlers within the context Manager.
   */
  String EXTENSION_POINT = "blackboard.platform.contextHandler";

  /**
   * Generic "empty" calls which are here jsut to satisfy the interface.
   */
  List<ContextEntry> EMPTY_CONTEXT_ENTRIES = Collections.<ContextEntry>emptyList();
  /**
   * This is one shared instance held in an interface constant, so every implementation that
   * returns it hands out the same object.
   */
  Entitlements EMPTY_ENTITLEMENTS = new EntitlementList();
  /**
   * Null here is the documented meaning of "unrestricted" for getRestrictedEntitlements, not an
   * empty restriction list.
   */
  Entitlements EMPTY_RESTRICTED_ENTITLEMENTS = null;
  /**
   * Immutable empty list; callers adding to it get an UnsupportedOperationException.
   */
  List<SecurityContext> EMPTY_SECURITY_CONTEXTS = Collections.<SecurityContext>emptyList();

  /**
   * Resolves context entries for a given request.
   * @param httpRequest a HttpServletRequest object
   * @param persistenceManager
   * @return a List of application set ContextEntries
   */
  List<ContextEntry> resolveKeys(HttpServletRequest httpRequest, BbPersistenceManager persistenceManager);

  /**
   * Return the effective entitlements from this context or
   * the empty EntitlementList() but never a null.
   *
   * @param mainContext the main contect object
   * @return the effective entitlements or empty list will be returned
   */
  Entitlements getEffectiveEntitlements(Context mainContext);

  /**
   * Return the restricted entitlements from this context or
   * null which equates to unrestricted.
   *
   * @param mainContext the main contect object
   * @return the restricted entitlements or null will be returned
   */
  Entitlements getRestrictedEntitlements(Context mainContext);


  /**
   * Return any application context entries added by this
   * context handler, for use in seetting the main context,
   * so as to enable closed loop contextHandling theough the
   * application facilities.
   *
   * @param mainContext the main contect object
   * @return a List of application set SecurityContexts or an empty
   * list will be returned
   */
  List<SecurityContext> getSecurityContexts(Context mainContext);


}
