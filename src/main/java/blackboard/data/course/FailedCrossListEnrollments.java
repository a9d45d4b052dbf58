/*
 * Records child course memberships that could not be added during cross-listing and turns them
 * into localized messages, sorted into two kinds: duplicate child enrollment and conflicting role.
 * Each failure is recorded through one of the two add methods, which both go through addFailure,
 * so the failed membership also lands in the combined list. The message getters look up user
 * names, course ids and role names from the database for each entry every time they run. A failed
 * lookup is logged as a warning and yields an empty string, so the message is still built. Role
 * names use course or organization wording, depending on the course of the first failed
 * membership.
 */
package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.util.ArrayList;
import java.util.List;

public class FailedCrossListEnrollments
{

  // A class to hold and display reasons a child enrollment failed 
  public FailedCrossListEnrollments()
  {
    // The per-kind lists are created here, while _allFailedEnrollments is created at its
    // declaration, so all three exist before any add method runs.
    _duplicateChildEnrollments = new ArrayList< FailedCrossListEnrollment >();
    _conflictingRoles = new ArrayList< FailedCrossListEnrollment >();
  }

  /**
   * membershipToAdd is the membership that failed; existingMembership is the one already present
   * that blocked it.
   */
  public void addFailureByDuplicateChildEnrollment(CourseMembership membershipToAdd, CourseMembership existingMembership)
  {
    addFailure(_duplicateChildEnrollments, membershipToAdd, existingMembership);
  }

  public List< String > getDuplicateChildEnrollmentErrorMessages()
  {
    List< String > errorMessages = new ArrayList< String >();
    // The "courseManager" bundle is fetched once per call and shared by every message built in the
    // loop.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("courseManager");
    
    for (FailedCrossListEnrollment failedEnrollment : _duplicateChildEnrollments)
    {
      // Each entry has its own try, so an exception while building one message drops only that
      // message and the rest are still returned.
      try
      {
        String userName = failedEnrollment.getUserName();
        String failedEnrollmentCourseId = failedEnrollment.getCourseIdOfFailedEnrollment();
        String existingEnrollmentCourseId = failedEnrollment.getCourseIdOfExistingEnrollment();
  
        // The placeholders are filled in this order: user name, course id of the failed
        // enrollment, course id of the existing enrollment.
        String errorMessage = bundle.getString("editcourse.crosslist.failedToAddChild.duplicateChildEnrollment",
                                               userName, failedEnrollmentCourseId, existingEnrollmentCourseId);
        errorMessages.add(errorMessage);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed to create duplicate child enrollment messages", e);
      }
    }
 
    return errorMessages;
  }

  /**
   * Decides between course and organization wording from the course of the first failed
   * membership: an empty list or a failed load gives true, and an organization gives false. It is
   * called for every role lookup, so the course is reloaded each time.
   */
  private boolean isCourse()
  {
    boolean isCourse = true;
    try
    {
      // Only the first entry is checked, so every message in this object uses the same
      // course-or-organization wording.
      if (false == _allFailedEnrollments.isEmpty())
      {
        Course c = CourseDbLoader.Default.getInstance().loadById(_allFailedEnrollments.get(0).getCourseId());
        // if an organization, !isCourse() will return true
        isCourse = !c.isOrganization();
      }
      return isCourse;
    } 
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("Failed to determine whether course is an organiation", e);
    }
    return true;
  }
  
  public List<String> getConflictingRoleErrorMessages() 
  {
    List< String > errorMessages = new ArrayList< String >();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("courseManager");
    
    // Same pattern as the duplicate messages, but each entry is rendered with the display names of
    // the two roles instead of course ids.
    for (FailedCrossListEnrollment failureFromConflictingRole : _conflictingRoles)
    {
      try
      {
        String userName = failureFromConflictingRole.getUserName();
        String failedRole = failureFromConflictingRole.getCourseRoleOfFailedEnrollment();
        String existingRole = failureFromConflictingRole.getCourseRoleOfExistingEnrollment();
  
        // The placeholders are filled in this order: user name, role of the failed enrollment,
        // role of the existing enrollment.
        String errorMessage = bundle.getString("editcourse.crosslist.failedToAddChild.conflictingRoleInMaster", 
                                               userName, failedRole, existingRole);
        errorMessages.add(errorMessage);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed to create conflicting child enrollment messages", e);
      }
    }
 
    return errorMessages;
  }

  // Union of the two lists.
  public List<String> getAllFailedEnrollmentMessages() 
  {
    // Duplicate-enrollment messages come first, then conflicting-role messages. No de-duplication
    // is done, and each call rebuilds both lists from the database.
    List< String > failedMessages = new ArrayList< String >();
    failedMessages.addAll(getDuplicateChildEnrollmentErrorMessages());
    failedMessages.addAll(getConflictingRoleErrorMessages());
    
    return failedMessages;
  }

  public void addFailureByConflictingRoles(CourseMembership membershipToAdd, CourseMembership existingMembership) 
  {
    addFailure(_conflictingRoles, membershipToAdd, existingMembership);
  }

  /**
   * Only membershipToAdd goes into the combined list; the existing membership is kept only inside
   * the wrapper. A membership recorded under both kinds appears twice in the combined list.
   */
  private void addFailure(List<FailedCrossListEnrollment> specificFailures, CourseMembership membershipToAdd, CourseMembership existingMembership)
  {
    specificFailures.add(new FailedCrossListEnrollment(membershipToAdd, existingMembership));
    _allFailedEnrollments.add(membershipToAdd);
  }
  
  /**
   * Returns the internal list itself, not a copy, so changes made by a caller change this object's
   * state.
   */
  public List<CourseMembership> getFailedEnrollments()
  {
    return _allFailedEnrollments;
  }

  /**
   * A non-static inner class, because getCourseRole relies on the outer isCourse() and therefore
   * on the outer failure list.
   */
  private class FailedCrossListEnrollment
  {

    private FailedCrossListEnrollment(CourseMembership membershipToAdd, CourseMembership existingMembership)
    {
      _membershipToAdd = membershipToAdd;
      _existingMembership = existingMembership;
    }

    private String getCourseIdOfFailedEnrollment()
    {
      return getCourseIdOfEnrollment(_membershipToAdd);
    }

    private String getCourseIdOfExistingEnrollment()
    {
      return getCourseIdOfEnrollment(_existingMembership);
    }

    private String getCourseRoleOfFailedEnrollment()
    {
      return getCourseRole(_membershipToAdd.getRole());
    }

    private String getCourseRoleOfExistingEnrollment()
    {
      return getCourseRole(_existingMembership.getRole());
    }

    private String getCourseIdOfEnrollment(CourseMembership membership)
    {
      try
      {
        // The child course id is preferred and the membership's own course id is the fallback. For
        // example, an invalid child id with course id X resolves to X's course id string.
        Id existingCourseId = membership.getChildCourseId();
        if (false == Id.isValid(existingCourseId))
        {
          existingCourseId = membership.getCourseId();
        }
        Course course = CourseDbLoader.Default.getInstance().loadById(existingCourseId);
        return course.getCourseId();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed to get course id of enrollment for membership:" + membership.getId().toExternalString(), e);
      }
      // An empty string lets the caller still format a message with a blank course id.
      return "";
    }

    private String getUserName()
    {
      try
      {
        // The user name is always taken from the failed membership, never from the existing one.
        return UserDbLoader.Default.getInstance().loadById(_membershipToAdd.getUserId()).getUserName();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed to get user name for membership", e);
      }
      return "";
    }

    private String getCourseRole(CourseMembership.Role role)
    {
      try
      {
        CourseRole courseRole = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(role);
        // The role's course or organization label is used as a key into the "course_roles" bundle
        // to get the displayed name.
        String roleName = isCourse() ? courseRole.getCourseName() : courseRole.getOrgName();
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course_roles");
        return bundle.getString(roleName);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed to get course role string for role " + role.toExternalString(), e);
      }
      return "";
    }

    private CourseMembership _membershipToAdd;

    private CourseMembership _existingMembership;
  }

  /**
   * List of all enrollments that failed to cross list.
   */
  private List< CourseMembership > _allFailedEnrollments = new ArrayList< CourseMembership >();
  
  /**
   * List of FailedCrossListEnrollments associated with a specific failure type
   */
  private List< FailedCrossListEnrollment > _duplicateChildEnrollments;
  
  private List< FailedCrossListEnrollment > _conflictingRoles;
}
