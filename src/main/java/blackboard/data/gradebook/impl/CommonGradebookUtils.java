package blackboard.data.gradebook.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.GradeBookSettingsDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Map;

/**
 * Static entry points hand off to the instance methods of the singleton from Factory, so those
 * instance methods can be replaced through the factory.
 */
public class CommonGradebookUtils
{
  
  public static final IFactory<CommonGradebookUtils> Factory = SingletonFactory.getFactory(CommonGradebookUtils.class);
  
  /**
   *  Load the comment settings from the DB and determines whether comments are visible
   *  to students and observers or not.
   *  
   * @param cid Course id in string form
   * @return true if comments are visible and false otherwise.
   * @throws PersistenceException
   */
  public static boolean getAreCommentsDisplayed(String cid) throws PersistenceException
  {
    // The string is turned into an Id of the course data type, so it must be an external course
    // id.
    Id cidId = Id.generateId(Course.DATA_TYPE, cid);
    return getAreCommentsDisplayed(cidId);
    
  }

  /**
   *  Load the comment settings from the DB and determines whether comments are visible
   *  to students and observers or not.
   *  
   * @param cid Course id in Id form
   * @return true if comments are visible and false otherwise.
   * @throws PersistenceException
   */
  public static boolean getAreCommentsDisplayed(Id cid) throws PersistenceException
  {
    // Comments are shown by default whenever there is no course id or no settings row.
    boolean areCommentsDisplayed = true;
    
    // Load the Grade Book Settings and determine whether comments are to be shown to the 
    //  student and/or observer
    if(cid == null)
      areCommentsDisplayed = true;
    else
    {
      GradeBookSettingsDbLoader gbSettingsLoader = GradeBookSettingsDbLoader.Default.getInstance();
      GradeBookSettings gbSettings = null;
      gbSettings = gbSettingsLoader.loadByCourseId(cid);
      if(gbSettings != null)
      {
        areCommentsDisplayed = gbSettings.areCommentsDisplayed();
      }
      else
      {
        areCommentsDisplayed = true;
      }
    }
    
    return areCommentsDisplayed;
  }
  public static boolean currentUserCanViewGrades()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();

    User currentUser = ctx.getUser();

    Course course = ctx.getCourse();

    return canUserViewGradesInCourse(currentUser, course);
    
  }
  public static boolean canUserViewGradesInCourse(User user, Course course)
  {
    return Factory.getInstance().canUserViewGradesInCourseImpl(user, course);
  }
  
  /**
   * Check order matters. The course's navigation app is checked before the null user check, so
   * course must never be null, while user may be null there.
   */
  public boolean canUserViewGradesInCourseImpl(User user, Course course)
  {
    //SysAdmin may not view grades under any circumstance
    if(user != null && user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN)
      return false;
    
    // Get the application type
    final String type = CourseNavigationApplicationType.STUDENT_GRADEBOOK.getApplicationString();

    // Check if the application is enabled for the course
    if(!NavigationApplicationUtil.isCourseAppEnabled(type, course.getId()))
    {
      return false;
    }
    // Observers need the course to allow observers

    if(ObserverUtil.isObserver(user) && course.getAllowObservers() == false)
      return false;
    
    
    if(null == user)
      return false;

    // Return whether the user has entitlement for the gradebook
    return(SecurityUtil.userHasEntitlement( user.getId(), course.getId(), new Entitlement("course.gradebook.VIEW")) 
          || SecurityUtil.userHasEntitlement( user.getId(), course.getId(), new Entitlement("observer.gradebook.VIEW")));
  }

  
  public static boolean isGradebookAvailableToUser(User user, Course course, CourseMembership ctxCM, User displayUser, Map<String, Boolean> availabilities)
  {
    return Factory.getInstance().isGradebookAvailableToUserImpl(user, course, ctxCM, displayUser, availabilities);
  }
  
  public boolean isGradebookAvailableToUserImpl(User user, Course course, CourseMembership ctxCM, User displayUser, Map<String, Boolean> availabilities)
  {
    boolean result = false;
    String availabilityKey = null;

    Boolean res = null;    
    
    //Result may already be cached in the list
    if(availabilities != null) {
      // The cache key joins the external ids of user, course, membership and display user. "CM"
      // and "OB" stand in for a null membership and a null display user. user and course must not
      // be null when a map is given.
      availabilityKey = user.getId().toExternalString() + course.getId().toExternalString() 
          + (ctxCM == null ? "CM": ctxCM.getId().toExternalString())
          + (displayUser == null ? "OB": displayUser.getId().toExternalString());
      res = availabilities.get(availabilityKey);
    }
    
    if(res != null) 
      result = res.booleanValue();
    else {
      
      // ctxCM must not be null on this path and on the observer path.
      if(displayUser == null) // Student looking at gradebook
      {
        result = RoleUtil.isStudentRole(ctxCM.getRole()) && canUserViewGradesInCourseImpl(user, course) && ctxCM.getIsAvailable();
      }

      else if(course.getAllowObservers())
      {
        // With a display user present, the result stays false unless the course allows observers.
        if(NavigationApplicationUtil.isCourseAppAvailableToUser(course, displayUser, ctxCM, CourseNavigationApplicationType.STUDENT_GRADEBOOK.getApplicationString()))
        { 
          result = RoleUtil.isStudentRole(ctxCM.getRole()) && canUserViewGradesInCourseImpl(user, course) && ctxCM.getIsAvailable();
        }
      }
      
      if(availabilities != null) {
        // A negative result is cached as well, so later calls with the same key skip all the
        // checks.
        availabilities.put(availabilityKey, (result ? Boolean.TRUE: Boolean.FALSE));
      }
    }
    
    return result;
  }
  
  public static void checkUserAccessAttempts(Id outcomeId) throws KeyNotFoundException, PersistenceException, BbSecurityException
  {
    Outcome outcome = OutcomeDbLoader.Default.getInstance().loadById(outcomeId);
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User currentUser = ctx.getUser();

    if(ObserverUtil.isObserver(currentUser))
    {
      // Observers may see only the attempts of the student they are currently observing.
      Id observeeId = ObserverManagerFactory.getInstance().getCurrentObservee(currentUser).getId();
      CourseMembership outcomeCourseMembership = CourseMembershipDbLoader.Default.getInstance().loadById(outcome.getCourseMembershipId());
      Id outcomeStudentId = outcomeCourseMembership.getUserId();
      if(!observeeId.equals(outcomeStudentId))
      {
        throw new BbSecurityException("Observer is not entitled to see student's attempts; current user id is: " + ctx.getUserId().toExternalString());
      }
    }
    else if(ctx.getCourseMembership() == null || !ctx.getCourseMembership().getId().equals(outcome.getCourseMembershipId()))
    {
      //Validate the current user is the student being displayed.
      throw new BbSecurityException("Current user is not entitled to see the attempt listing - not the grade owner - current user ID: " + ctx.getUserId());
    }
  }
  
}
