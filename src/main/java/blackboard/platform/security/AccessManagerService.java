/*
 * Declares the access checks. Most answer for the current user, either plainly or against an
 * object or a target context. Others take an explicit user and course, return which entitlements
 * or courses qualify, send a login redirect, or register permission sets for code-source files.
 */
package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers entitlement checks for the current (or a given) user and keeps the code-source
 * permissions of installed extensions.
 */
public interface AccessManagerService extends CorePlatformService, SingletonService
{
  public void sendLoginRedirect(HttpServletRequest req, HttpServletResponse res) throws IOException;

  public boolean userHasEntitlement(Entitlement entitlement);

  public boolean userHasEntitlement(String entitlementUID);

  /**
   * Overloads take the entitlement as an Entitlement object or as a UID string, optionally against
   * a given object.
   */
  public boolean userHasEntitlement(Entitlement entitlement, Identifiable obj);

  public boolean userHasAnyEntitlements(String[] entitlementNames);

  /**
   * Both take an array of names; the any form and the all form differ only in how many names must
   * be held.
   */
  public boolean userHasAllEntitlements(String[] entitlementNames);

  public boolean userHasEntitlementInContext(String entitlementUid, Id targetContext);

  public boolean userHasEntitlementInContext(Entitlement entitlement, Id targetContext);

  public boolean userHasAnyEntitlementInContext(Id targetContext, String... entitlementUidArray);

  /**
   * Returns the matching UIDs as a set, so several entitlements are tested in one call.
   */
  public Set<String> getUserEntitlementsInContext(Id targetContext, String... entitlementUidArray);

  /**
   * Pairs with removeCodeSource, which takes the same file to drop its permissions.
   */
  public void registerCodeSource(File file, PermissionCollection perms) throws IOException;

  public void removeCodeSource(File file);

  /**
   * These overloads name the user, and the course or membership, explicitly instead of using the
   * current user.
   */
  public boolean userHasEntitlement(Id userId, Id courseId, Entitlement entitlement);

  public boolean userHasEntitlement(User user, CourseMembership courseMembership, Entitlement entitlement);

  public Set<Id> getCourseIdsWithEntitlement(Id userId, Entitlement entitlement);

  public boolean userHasAnyEntitlementsInGroup(Id userId, Id courseId, String[] entitlementNames);
}
