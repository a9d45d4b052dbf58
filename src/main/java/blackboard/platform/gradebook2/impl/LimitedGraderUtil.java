package blackboard.platform.gradebook2.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.LimitedGraderStudent;
import blackboard.platform.gradebook2.LimitedGraderStudentManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers deciding who may grade which students or groups, combining role entitlements with
 * the limited grader assignments.
 */
public class LimitedGraderUtil
{
  private static LimitedGraderStudentDAO _limitedGraderStudentDAO;
  
  /**
   * Returns the students of a particular course
   * @param courseId
   * @return List
   */
  public static List<CourseUserInformation> getAllStudents(Id courseId) {   
    return CourseUserInformationDAO.get().getStudentList(courseId);
  }
  
  /**
   * grader list - This is the list of all the instructors, TAs and CourseRoles with Grade Override Rights 
   * @param courseId
   * @return
   */
  public static List<CourseUserInformation> getPotentialLimitedGraders(Id courseId) {   
    return CourseUserInformationDAO.get().getPotentialLimitedGraders(courseId);
  }
  
  public static Map<Id,List<Id>> getStudentsByGraderId(Id courseId) {   
    return getLimitedGraderStudentDAO().getStudentsByGraderId(courseId);
  }

  public static void updateStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds) {
    LimitedGraderStudentManagerFactory.getInstance().updateStudentsForGrader( graderCourseUserId, studentCourseUserIds );
  }
  
  public static void setLimitedGraderEnabled(CourseMembership graderCourseMemberShip, boolean enable)
      throws PersistenceException, ValidationException
  {
    graderCourseMemberShip.setIsLimitedGrader(enable);
    graderCourseMemberShip.persist();
  }
  
  /**
   * Checks the course membership of the current context; false when the user has no membership.
   */
  public static boolean isLimitedGrader() 
  {
    return isLimitedGrader(ContextManagerFactory.getInstance().getContext().getCourseMembership());
  }
  
  public static boolean isLimitedGrader( CourseMembership courseMemberShip) 
  {
    if (courseMemberShip == null)
      return false;
    return courseMemberShip.getIsLimitedGrader();
  }
  
  /**
   * Students the current course member may grade as a limited grader
   * @return List
   */
  public static List<LimitedGraderStudent> getLimitedGraderStudents(){
    
    // Throws when the current context has no course membership.
    return getLimitedGraderStudents(ContextManagerFactory.getInstance().getContext().getCourseMembership().getId());
  }
  /**
   * Students the given limited grader may grade
   * @param graderCourseMembershipId
   * @return List
   */
  public static List<LimitedGraderStudent> getLimitedGraderStudents(Id graderCourseMembershipId){
    
    List<LimitedGraderStudent> limitedGraderStudents =  getLimitedGraderStudentDAO().loadByGraderCourseUserId(graderCourseMembershipId);
    return limitedGraderStudents;
 
  }
  
  /**
   * Returns null when no role has the modify entitlement list; callers must handle a null set.
   */
  public static Set<Id> getGraders(Id courseId, Id studentUserId, GradableItem gradableItem)
      throws PersistenceException
  {
    Set<Id> graders = null;
    
    // Delegated grading overrides role based grading: only the delegated graders are returned.
    if (gradableItem != null && gradableItem.isDelegatedGrading())
    {
      List<Id> delegatedGraders = DelegatedGraderDAO.get().loadAllForColumnAndCourseUser(gradableItem.getId(), 
          studentUserId);
      
      graders = new HashSet<Id>();
      graders.addAll(delegatedGraders);
      
      return graders;
    }
        
    List<CourseRole> graderCourseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement("course.gradebook.MODIFY");
    if ( null != graderCourseRoles )
    {
      graders = new HashSet<Id>();
      List<CourseMembership.Role> instructorRoles = new ArrayList<CourseMembership.Role>();
      List<CourseMembership.Role> graderRoles = new ArrayList<CourseMembership.Role>();
      
      // Roles acting as instructor see every student; other grading roles are filtered per student
      // below.
      for (CourseRole courseRole : graderCourseRoles)
      {
        if ( courseRole.isActAsInstructor() )
          instructorRoles.add( CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
        else
          graderRoles.add(CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
      }
      
      //  instructors don't have their students restricted so all instructors are added to 
      //  the list of possible graders
      List<CourseMembership> instructors = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(courseId,
          instructorRoles);
      if ( null != instructors )
      {
        for (CourseMembership instructor : instructors)
        {
          graders.add(instructor.getUserId());  
        }  
      }
      
      List<CourseMembership> potenialGraders = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(courseId, graderRoles);
      
      if ( null != potenialGraders )
      { 
        for (CourseMembership potenialGrader : potenialGraders)
        {
          if ( canGradeStudent( potenialGrader, studentUserId ) )
            graders.add(potenialGrader.getUserId());
        }    
      }
    }
    return graders;
  }

  /**
   * Unlike getGraders, this includes limited graders without checking their assignments.
   */
  public static List<CourseMembership> getAllGraders(Id courseId) throws PersistenceException
  {
    List<CourseRole> graderCourseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement("course.gradebook.MODIFY");
    List<CourseMembership.Role> graderRoles = new ArrayList<CourseMembership.Role>();
    for (CourseRole role : graderCourseRoles)
    {
      graderRoles.add(CourseMembership.Role.mapToUserCourseRole(role.getIdentifier()));
    }
     
    List<CourseMembership> graders = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(courseId, graderRoles);
    
    return graders;
  }
  
  /**
   * Same rules as getGraders, with group assignment replacing the per student check.
   */
  public static Set<Id> getGroupGraders(Id courseId, Id groupId, GradableItem gradableItem) 
      throws PersistenceException
  {
    Set<Id> graders = null;
    
    if (gradableItem != null && gradableItem.isDelegatedGrading())
    {
      List<Id> delegatedGraders = DelegatedGraderDAO.get().loadAllForColumnAndGroup(gradableItem.getId(), 
          groupId);
      
      graders = new HashSet<Id>();
      graders.addAll(delegatedGraders);
      
      return graders;
    }
        
    List<CourseRole> graderCourseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement("course.gradebook.MODIFY");
    if ( null != graderCourseRoles )
    {
      graders = new HashSet<Id>();
      List<CourseMembership.Role> instructorRoles = new ArrayList<CourseMembership.Role>();
      List<CourseMembership.Role> graderRoles = new ArrayList<CourseMembership.Role>();
      
      for (CourseRole courseRole : graderCourseRoles)
      {
        if ( courseRole.isActAsInstructor() )
          instructorRoles.add( CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
        else
          graderRoles.add(CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
      }
      
      //  instructors don't have their groups restricted so all instructors are added to 
      //  the list of possible graders
      List<CourseMembership> instructors = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(courseId,
          instructorRoles);
      if ( null != instructors )
      {
        for (CourseMembership instructor : instructors)
        {
          graders.add(instructor.getUserId());  
        }  
      }
      
      List<CourseMembership> potenialGraders = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(courseId, graderRoles);
      
      if ( null != potenialGraders )
      { 
        for (CourseMembership potenialGrader : potenialGraders)
        {
          if ( canGradeGroup( potenialGrader, groupId ) )
            graders.add(potenialGrader.getUserId());
        }    
      }
    }
    return graders;
  }
  
  /**
   * If current user is a limited grader will return true if the user can grade the student otherwise returns false.
   * Non-instructor users without the grade modify entitlement get false; instructors and users without a course
   * membership get true. All roles that can grade for groups should call this method for the courseUserIds of all
   * the members of the group.
   * 
   * @param studentCourseUserId pk1 from course_user table
   * @return boolean
   */
  public static boolean canGradeStudent(Id studentCourseUserId)
  {
    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    // Order matters: instructors and users outside a course pass before the entitlement is
    // checked.
    if ( courseMembership != null && !RoleUtil.isInstructorRole(courseMembership.getRole()) )
    {
      //check if they have the grade override entitlmenet
      if ( SecurityUtil.userHasEntitlement("course.gradebook.MODIFY") )
      {
        return canGradeStudent( courseMembership, studentCourseUserId );
      }
      else
      {
        return false;
      }
    }
    else     
      // Should not be called for Instructors
      return true;
  }
  
  /**
   * Used for determining if a user can modify the grade even if grading is not enabled,
   * i.e. only return false for limited graders who are not allowed to modify grades for the student, while
   * returning true for students and any other user regardless
   * 
   * @param studentCourseUserId
   * @return
   */
  public static boolean canGradeIfLimited(Id studentCourseUserId)
  {
    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    // Instructors are not exempted here, but an instructor is normally not a limited grader, so
    // canGradeStudent below returns true for them.
    if ( courseMembership != null && SecurityUtil.userHasEntitlement("course.gradebook.MODIFY") )
    {
      return canGradeStudent( courseMembership, studentCourseUserId );
    }
    
    // Students, i.e. non-graders can always grade
    return true;
  }
  
  /**
   * Graders who are not limited may grade everyone; only limited graders are checked against
   * limited_grader rows.
   */
  private static boolean canGradeStudent(CourseMembership grader, Id studentCourseUserId)
  { 
    return !grader.getIsLimitedGrader() || getLimitedGraderStudentDAO().canGradeStudent( grader.getId(),
        studentCourseUserId );
  }
  
  public static boolean canGradeGroup(Id groupId)
  {
    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    if ( courseMembership != null && !RoleUtil.isInstructorRole(courseMembership.getRole()) )
    {
      //check if they have the grade override entitlmenet
      if ( SecurityUtil.userHasEntitlement("course.gradebook.MODIFY") )
      {
        return canGradeGroup( courseMembership, groupId );
      }
      else
      {
        return false;
      }
    }
    else     
      // Should not be called for Instructors
      return true;
  }
  
  /**
   * A limited grader passes when at least one group member is assigned to them.
   */
  public static boolean canGradeGroup(CourseMembership grader, Id groupId)
  { 
    return !grader.getIsLimitedGrader() || getLimitedGraderStudentDAO().canGradeGroup( grader.getId(),
        groupId );
  }
  

  private static LimitedGraderStudentDAO getLimitedGraderStudentDAO()
  {
    if (null == _limitedGraderStudentDAO)
    {
       _limitedGraderStudentDAO = LimitedGraderStudentDAO.get();
    }
    return _limitedGraderStudentDAO;
  }
}
