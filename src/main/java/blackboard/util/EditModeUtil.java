package blackboard.util;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.SystemRole;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;

/**
 * This class provides methods for determining if a user is in edit mode.
 *
 */
@PublicAPI
public class EditModeUtil 
{
  /**
   * Checks if the current user has the given entitlement and is in Edit Mode.
   * 
   * @param entitlementUID
   *          the entitlement to check
   * @return true if in Edit Mode and the user has the entitlement and false
   *         otherwise.
   */
  public static boolean getEditMode(String entitlementUID)
  {
    if (SecurityUtil.userHasEntitlement(entitlementUID))
    {
      return getEditMode();
    }

    return false;
  }
  
  /**
   * Returns the user 'edit mode' state.
   * 
   * @return the current edit mode state, true for on, false for off.
   */
  public static final boolean getEditMode()  
  {   
    Context ctx = ContextManagerFactory.getInstance().getContext(); 
    Course course = ctx.getCourse(); 
    if(course == null)   
    {
      return false;
    } 

    UserDataService userDataService = UserDataServiceFactory.getInstance();
    String userId = ctx.getUserId().toExternalString(); 
    String courseId = ctx.getCourseId().toExternalString(); 
    // The key is a plain concatenation of the two ids with no separator, and it must match the key
    // built in setEditMode.
    String key = "editMode" + userId + courseId;
    // Get the edit mode from the user data service.
    String editModeSettingValue = userDataService.getString(key, UserDataService.Scope.PERMANENT, null);
    if (editModeSettingValue != null) 
    {
      boolean result = Boolean.parseBoolean(editModeSettingValue); 
      // when a user sets a course to available for the first time while in edit
      // mode, we need to reset edit mode. If the course is always available, this
      // logic is skipped
      if (result && !course.getIsAvailable() && course.isChild())
      {
        // first time the course was set available from unavail. re-set edit mode
        // if possible
        setEditMode(userId, courseId, false);
        return false;
      }
      return result;
    }
  
    // No cache value for editMode so lets determine it
    CourseMembership cm = ctx.getCourseMembership(); 
    if (cm == null) 
    {   
      // No course membership, so check if a User in which case they can set
      // themselves to edit.
      User user = ctx.getUser();
      if (user == null)
      {
        return false;
      }
      String sysRole = user.getSystemRoleIdentifier();
      
      // Guests and NON system-only rolesetting should default to false. Other system-only 
      // aren't editable so edit mode is set to true.
      if (SystemRole.Ident.isGuest(sysRole) || SystemRole.Ident.isUser(sysRole))
      {
        return false;
      }
      
      // For now default System-only roles editmode to true.
      // That is, at this point we can't determine if the user can edit or not.
      // Otherwise on the next call to getEditMode it might return false.
      // System rolesetting should drive behavior rather than this.
      return true;
    }  
    else 
    {   
      // Guests and students are not editable. Default edit mode to false
      // in these cases. Otherwise default it to true.
      CourseMembership.Role role = cm.getRole();
      if (RoleUtil.isGuestRole(role) || RoleUtil.isStudentRole(role))
      {
        boolean isEditMode = false;
        setEditMode(userId, courseId, isEditMode);
        return isEditMode;
      }

      // when a SinglEdit preview is set available for the first time, we need to reset edit mode
      // effectively dropping the user out of edit mode. If the course is always available, this
      // logic is skipped
      if (!course.getIsAvailable() && course.isChild())
      {
        // first time the course was set available from unavail. re-set edit mode
        // if possible
        return false;
      }
      return true;
    } 
  } 

  /**
   * Sets the user 'edit mode' state.
   * 
   * @param userId
   *          id of the user
   * @param courseId
   *          id of the course
   * @param isEditMode
   *          true for on, false for off
   */
  public static void setEditMode(Id userId, Id courseId, boolean isEditMode) 
  {
    setEditMode(userId.toExternalString(), courseId.toExternalString(), isEditMode); 
  }
   

  /**
   * Sets the user 'edit mode' state.
   * 
   * @param userId
   *          external string for user
   * @param courseId
   *          external string for course
   * @param isEditMode
   *          true for on, false for off
   */  
  public static void setEditMode(String userId, String courseId, boolean isEditMode)  
  {    
    String key = "editMode" + userId + courseId; 
    UserDataService userDataService = UserDataServiceFactory.getInstance();
    // Failures to persist are ignored, so a call to getEditMode afterwards may still return the
    // earlier value.
    userDataService.setBooleanIgnoreError(key, isEditMode, UserDataService.Scope.PERMANENT, true, false); 
  } 
}
