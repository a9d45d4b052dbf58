package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds users in one course who may reconcile gradebook entries.
 */
public class ReconcilerHelper
{
  private Id _courseId;
  
  public ReconcilerHelper( Id courseId )
  {
    _courseId = courseId;
  }
  
  /**
   * Returns all the roles with the <code>"course.gradebook-reconcile.EXECUTE"</code> entitlement.
   * @return A set of roles with the <code>"course.gradebook-reconcile.EXECUTE"</code> entitlement.
   */
  public static Set<CourseMembership.Role> getReconcilerRoles()
  {
    String uid = "course.gradebook-reconcile.EXECUTE";
    Set<CourseMembership.Role> roles = RoleUtil.getAllCourseRolesWithEntitlement( uid );
    return roles;
  }
  
  /**
   * Returns the user Ids of all the users within a course with the <code>"course.gradebook-reconcile.EXECUTE"</code>
   * entitlement.
   * @return A set of user Ids.
   */
  public Set<Id> getReconcilerUserIdsWithinCourse()
  {
    Set<Id> userIds = new HashSet<Id>(); 
    
    // A null course yields an empty set rather than a query.
    if ( _courseId == null )
      return userIds;
      
    Set<CourseMembership.Role> roles = getReconcilerRoles();
    List<CourseMembership.Role> roleList = new ArrayList<CourseMembership.Role>();
    roleList.addAll( roles );
    try {
      CourseMembershipDbLoader courseMembershipDbLoader = CourseMembershipDbLoader.Default.getInstance();
      List<CourseMembership> courseMembers = courseMembershipDbLoader.loadByCourseIdAndRoles( _courseId, roleList );
      // If loading fails, the error is logged and an empty or partial set is returned instead of
      // throwing.
      for ( CourseMembership member: courseMembers )
      {
        userIds.add( member.getUserId() );
      }
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError( _courseId.toExternalString(), e );
    }
    
    return userIds;
  }
}
