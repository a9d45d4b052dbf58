package blackboard.platform.contentsystem.manager;

import blackboard.data.Identifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.Resource;

/**
 * File/Folder Resources have Access Control Lists (ACL) that identify who can do what with them.
 */
@PublicAPI
public interface SecurityManager
{
  /**
   * The four permission kinds that the grant, revoke and check methods take as varargs.
   */
  public enum PermissionType
  {
    Readable, Permissionable, Deletable, Writeable
  }

  /**
   * Grants the specified permissions to the principal's ID on the indicated resource and, optionally, all of its
   * descendants.
   */
  public void grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Takes no propagation flag. Going by its name and the matching purge and revoke methods, it
   * acts on the resource and its descendants.
   */
  public void grantPermissionsRecurse(String resourceId, String principalId, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the indicated user on the indicated resource.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(String resourceId, User user, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the indicated user on the indicated resource and, optionally, all of its
   * descendants.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(String resourceId, User user, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the indicated principal on the indicated resource.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(Resource resource, String principalId, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the Users of the indicated Course on the indicated resource.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(String resourceId, Course course, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the Users of the indicated Course on the indicated resource and, optionally,
   * all of its descendants.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(String resourceId, Course course, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the indicated Course Membership on the indicated resource.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(String resourceId, CourseMembership courseMembership, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the specified permissions to the indicated Course Membership on the indicated resource and,
   * optionally, all of its descendants.
   * @deprecated - instead use grantPermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void grantPermissions(String resourceId, CourseMembership courseMembership, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants read permission on the indicated content to the users of the target course.
   * @deprecated
   */
  @Deprecated
  public void grantReadForTargetCourseUsers(Content content, Course targetCourse)
    throws PersistenceException;

  /**
   * Purges all principal permissions from the indicated resource and, optionally, all of its descendants.
   */
  public void purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
    throws PersistenceException;

  /**
   * The recursive form of purgePermissions, taking no propagation flag.
   */
  public void purgePermissionsRecurse(String resourceId, String principalId)
    throws PersistenceException;

  /**
   * Purges all user permissions from the indicated resource.
   * @deprecated - instead use purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
   */
  @Deprecated
  public void purgePermissions(String resourceId, User user)
    throws PersistenceException;

  /**
   * Purges all user permissions from the indicated resource and, optionally, all of its descendants.
   * @deprecated - instead use purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
   */
  @Deprecated
  public void purgePermissions(String resourceId, User user, boolean propagateToDescendants)
    throws PersistenceException;

  /**
   * Purges all user permissions from the indicated resource that are related to the indicated course.
   * @deprecated - instead use purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
   */
  @Deprecated
  public void purgePermissions(String resourceId, Course course)
    throws PersistenceException;

  /**
   * Purges all user permissions from the indicated resource and, optionally, all of its descendants, that are related
   * to the indicated course.
   * @deprecated - instead use purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
   */
  @Deprecated
  public void purgePermissions(String resourceId, Course course, boolean propagateToDescendants)
    throws PersistenceException;

  /**
   * Purges all user permissions from the indicated resource that are related to the indicated course membership.
   * @deprecated - instead use purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
   */
  @Deprecated
  public void purgePermissions(String resourceId, CourseMembership courseMembership)
    throws PersistenceException;

  /**
   * Purges all user permissions from the indicated resource and, optionally, all of its descendants, that are related
   * to the indicated course membership.
   * @deprecated - instead use purgePermissions(String resourceId, String principalId, boolean propagateToDescendants)
   */
  @Deprecated
  public void purgePermissions(String resourceId, CourseMembership courseMembership, boolean propagateToDescendants)
    throws PersistenceException;

  /**
   * Revokes the specified permissions from the indicated resource.
   */
  public void revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * The recursive form of revokePermissions, taking no propagation flag.
   */
  public void revokePermissionsRecurse(String resourceId, String principalId, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the specified permissions from the indicated resource.
   * @deprecated - instead use revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void revokePermissions(String resourceId, User user, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the specified permissions from the indicated resource and, optionally, all of its descendants.
   * @deprecated - instead use revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void revokePermissions(String resourceId, User user, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the specified permissions for users of the indicated course from the indicated resource.
   * @deprecated - instead use revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void revokePermissions(String resourceId, Course course, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the specified permissions for users of the indicated course from the indicated resource and, optionally,
   * all of its descendants.
   * @deprecated - instead use revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void revokePermissions(String resourceId, Course course, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the specified permissions for the indicated Course Membership from the indicated resource.
   * @deprecated - instead use revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void revokePermissions(String resourceId, CourseMembership courseMembership, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the specified permissions for the indicated Course Membership from the indicated resource and,
   * optionally, all of its descendants.
   * @deprecated - instead use revokePermissions(String resourceId, String principalId, boolean propagateToDescendants, PermissionType... permissions)
   */
  @Deprecated
  public void revokePermissions(String resourceId, CourseMembership courseMembership, boolean propagateToDescendants, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Update the access control for the specified principal and resource.
   * @deprecated - instead use updateAccessControl(String resourceId, String principalId, boolean readable, boolean permissionable, boolean deletable, boolean writeable, boolean recurse)
   */
  @Deprecated
  public void updateAccessControl(String resourceId, String principalId, boolean readable, boolean permissionable, boolean deletable, boolean writeable)
    throws PersistenceException;

  /**
   * Update the access control for the specified principal and resource.
   */
  public void updateAccessControl(String resourceId, String principalId, boolean readable, boolean permissionable, boolean deletable, boolean writeable, boolean recurse)
    throws PersistenceException;

  /**
   * Gets the principal id for the object.
   */
  public String getPrincipalIdByObject(Identifiable identifiable);

  /**
   * Returns true if the principal has the specified permissions on the target.
   */
  public boolean principalIdHasPermissions(String resourceId, String principalId, PermissionType... permissions)
    throws PersistenceException;

  /**
   * Returns true if the principal has the specified permissions on the target.
   *
   * @deprecated
   */
  @Deprecated
  public boolean principalIdHasPermissions(String principalId, Resource resource, PermissionType... permissions)
      throws PersistenceException;

  /**
   * Returns true if the logged in user is permitted to modify the target.
   */
  public boolean canUserModify(Resource resource)
    throws PersistenceException;

   /**
   * Returns true if the logged in user is the owner of the resource.
   */
  public boolean isOwner(Resource resource)
    throws PersistenceException;
  
  /**
   * Returns true if the given user has the specified permissions on the target.
   */
  @Deprecated
  public boolean userHasPermissions(User user, Resource resource, PermissionType... permissions)
    throws PersistenceException;

    /**
     * Returns true if the logged in user is permitted to delete the target.
     */
    public boolean canUserDelete(Resource resource) throws PersistenceException;

  /**
   * Check if a sharable item is accessible to the public, including unauthenticated users.
   * @param resourceId
   * @return true if a sharable item is visible to the public, including unauthenticated users.
   */
  public boolean isPubliclyReadable(String resourceId)
    throws PersistenceException;
}
