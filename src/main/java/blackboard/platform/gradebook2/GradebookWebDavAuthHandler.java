/*
 * Decides whether the current user may fetch a gradebook attempt, group attempt, grade or notes
 * file named by a resource path. handlesRequest claims paths whose fifth slash-separated segment
 * is "gradebook". isAuthorized then parses the path into a map of keyed ids, puts the named course
 * on the current context, and acts on whichever id was found. The attempt and grade-detail routes
 * both end in canViewFile, which admits users with full gradebook access or the member the grade
 * belongs to. The group-attempt route instead looks for an individual attempt of the current
 * member. Any exception is logged and answered with false.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.ExtensionAuthHandler;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks if the current user is authorized to view an attempt or grade file that is being requested.
 */
public class GradebookWebDavAuthHandler implements ExtensionAuthHandler 
{
  /**
   * A leading slash makes the first split element empty, so for
   * "/a/courses/C1/gradebook/attempt/_5_1" element 4 is "gradebook".
   */
  private static final int GRADEBOOK_INDEX = 4;
  private static final String MAPKEY_ATTEMPT_ID = "attemptid";
  private static final String MAPKEY_GROUPATTEMPT_ID = "groupattemptid";
  private static final String MAPKEY_GRADEDETAIL_ID = "gradedetailid";
  /**
   * Present with value "true" only when some path segment is a notes keyword; isAuthorized tests
   * only that the key is there.
   */
  private static final String MAPKEY_NOTES_INDICATOR = "isfornotes";

  @Override
  public boolean handlesRequest(String resourcePath) 
  {
    String[] parsedURI = resourcePath.split("/");
    if (parsedURI.length > GRADEBOOK_INDEX)
    {
      return "gradebook".equals(parsedURI[GRADEBOOK_INDEX]);
    }
    return false;
  }

  @Override
  public boolean isAuthorized(String resourcePath) 
  {
    try 
    {
      Map<String, String> parameterMap = parameterMap(resourcePath);
      String courseIdStr = parameterMap.get("courses");

      Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseIdStr);
      // The course is stored on the current context before any permission check below runs.
      Context ctx = ContextManagerFactory.getInstance().getContext();
      ((ContextImpl) ctx).setCourse(course);

      String forNotes = parameterMap.get(MAPKEY_NOTES_INDICATOR);
      // The notes flag is tested first, so a notes path is judged on full gradebook access alone,
      // even when it also carries an attempt or grade id.
      if(forNotes != null) //notes are only accessible with full gradebook access
      {
        return currentUserCanModifyGradebook();
      }
      
      // The order of precedence is attempt id, then group attempt id, then grade detail id; only
      // the first non-empty one is checked.
      String attemptId = parameterMap.get(MAPKEY_ATTEMPT_ID);
      if(StringUtil.notEmpty(attemptId))
      {
        return authorizeByAttemptId(course, attemptId);
      }

      String groupAttemptId = parameterMap.get(MAPKEY_GROUPATTEMPT_ID);
      if(StringUtil.notEmpty(groupAttemptId))
      {
        return authorizeByGroupAttemptId(course, groupAttemptId);
      }
      
      String gradeDetailIdAsString = parameterMap.get(MAPKEY_GRADEDETAIL_ID);
      if (!StringUtil.notEmpty(gradeDetailIdAsString)) 
      {
        // This exception is caught below like any other failure, so a path without a usable id is
        // simply refused.
        throw new BbSecurityException("Valid id is not found in the URI.");
      }
      
      return authorizeByGradeId(course, gradeDetailIdAsString);
    } 
    catch (Exception e) 
    {
      // Every failure is answered with false instead of being propagated: security exceptions,
      // load errors, and null dereferences such as a missing membership or grade detail.
      LogServiceFactory.getInstance().logError("Error occurred serving private file. URI was " + resourcePath, e);
      return false;
    }

  }

  private boolean authorizeByGroupAttemptId(Course course, String groupAttemptId) throws Exception
  {
    // Full gradebook access is checked before membership here, so unlike canViewFile this route
    // does not require an available course membership for such users.
    if(currentUserCanModifyGradebook())
    {
      return true; //professor has download rights
    }
    
    CourseMembership currentUserCourseMembership = getCurrentUserCourseMembership(course);
    if(!currentUserCourseMembership.getIsAvailable())
    {
      return false; //course membership must be available
    }
    
    Id groupAttemptIdObject = Id.generateId(GroupAttempt.DATA_TYPE, groupAttemptId);
    GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptIdObject);
    if(groupAttempt != null)
    {
      GradableItem gradableItem = GradableItemDAO.get().loadById(groupAttempt.getGradableItemId());
      GroupAttemptManager groupAttemptManager = GroupAttemptManagerFactory.getInstanceNoTransaction();
      // The membership id is passed unconverted. Access is granted only if the current member has
      // an individual attempt inside this group attempt for its gradable item.
      AttemptDetail attempt = groupAttemptManager.getIndividualAttemptByGroupAttempt(groupAttempt, 
          gradableItem.getId(), currentUserCourseMembership.getId());
      return (null != attempt);
    }
    
    return false;
  }

  /**
   * The grade detail id was present in the URI.  Verify that the current user is authorized to see the file.
   * @param course the course.
   * @param gradeDetailIdAsString the grade detail id from the URI.
   */
  private boolean authorizeByGradeId(Course course, String gradeDetailIdAsString) throws PersistenceException
  {
    Id gradeDetailId = Id.generateId(GradeDetail.DATA_TYPE, gradeDetailIdAsString);
    GradeDetail gradeDetail = GradeDetailDAO.get().loadById(gradeDetailId);
    if (gradeDetail != null) 
    {
      // A grade id that loads nothing yields false rather than an exception.
      return canViewFile(course, gradeDetail.getCourseUserId());
    }

    return false;
  }

  /**
   * The attempt id was present in the URI.  Verify that the current user is authorized to see the file
   * @param course the course
   * @param attemptIdAsString the attempt id from the URI.
   */
  private boolean authorizeByAttemptId(Course course, String attemptIdAsString) throws PersistenceException
  {
    Id attemptId = Id.generateId(Attempt.DATA_TYPE, attemptIdAsString);
    // A null grade detail is dereferenced on the next line and ends in isAuthorized's catch,
    // giving false.
    GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetailByAttempt(attemptId);
    if (canViewFile(course, gradeDetail.getCourseUserId()))
    {
      return true; //user is authorized to see this file.
    }
    
    return false; //not authorized
  }

  /**
   * 
   * @param course
   * @param targetCourseMembershipId
   * @return true if the current user should be able to see the file.
   * @throws PersistenceException
   */
  private boolean canViewFile(Course course, Id targetCourseMembershipId) throws PersistenceException
  {
    CourseMembership currentUserCourseMembership = getCurrentUserCourseMembership(course);
    // The availability test comes first, so it applies even to users with full gradebook access.
    if (!currentUserCourseMembership.getIsAvailable()) //course membership must be available
    {
      return false;
    }

    // The membership key is re-typed as CourseUserInformation, the same id type
    // getCurrentGradeMetadata builds for a grade's course user, so it can be compared with
    // GradeDetail.getCourseUserId().
    Id currentUserInformationId = toCourseUserInformationId(currentUserCourseMembership);
    return currentUserCanModifyGradebook() //professor can always see the file.
           || fileIsIntendedForUser(targetCourseMembershipId, currentUserInformationId);
  }

  private CourseMembership getCurrentUserCourseMembership(Course course) throws PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), ctx.getUserId());
  }

  private Id toCourseUserInformationId(CourseMembership currentUserCourseMembership) throws PersistenceException
  {
    PkId currentUserCourseMembershipId = (PkId) currentUserCourseMembership.getId();
    return Id.generateId(CourseUserInformation.DATA_TYPE, currentUserCourseMembershipId.getKey());
  }

  /**
   * 
   * @return true if current user has Full Gradebook privilege
   */
  private boolean currentUserCanModifyGradebook()
  {
    return GradebookSecurityUtil.userHasFullGradebookAccess();
  }

  private boolean fileIsIntendedForUser(Id targetCourseMembershipId, Id currentUserCourseMembershipId)
  {
    // True only when the file's grade belongs to the current user.
    return currentUserCourseMembershipId.equals(targetCourseMembershipId);
  }

  /**
   * For example, "/x/courses/C1/gradebook/attemptNotes/_7_1" yields courses=C1, attemptid=_7_1 and
   * isfornotes=true. Keywords repeated later in the path overwrite earlier values.
   */
  private Map<String, String> parameterMap(String resourcePath)
  {
    Map<String, String> parameterMap = new HashMap<String, String>();

    if (resourcePath != null) 
    {
      String[] parsedURI = resourcePath.split("/");
      for (int i = 0; i < parsedURI.length; i++) 
      {
        String pathPart = parsedURI[i];
        // isNotes is reset for each segment and set only by the assignments inside the conditions.
        // Because of short-circuiting, for "gradeHistoryNotes" the gradeDetailNotes test first
        // assigns false and the last test assigns true.
        boolean isNotes = false;
        if (pathPart.equals("courses")) 
        {
          String courseId = getNextElement(parsedURI, i + 1);
          if (courseId != null) 
          {
            parameterMap.put("courses", courseId);
          }

        } 
        else if (pathPart.equals("attempt") || (isNotes = pathPart.equals("attemptNotes"))) 
        {
          String attemptId = getNextElement(parsedURI, i + 1);
          if (attemptId != null) 
          {
            parameterMap.put(MAPKEY_ATTEMPT_ID, attemptId);
          }
        }
        else if (pathPart.equalsIgnoreCase("groupattempt") || 
                 (isNotes = pathPart.equals("groupattemptNotes"))) 
        {
          // The group attempt keyword is matched ignoring case, while its notes form and every
          // other keyword must match exactly.
          String attemptId = getNextElement(parsedURI, i + 1);
          if (attemptId != null) 
          {
            parameterMap.put(MAPKEY_GROUPATTEMPT_ID, attemptId);
          }
        }
        else if (pathPart.equals("gradeDetail") || 
                 (isNotes = pathPart.equals("gradeDetailNotes")) || 
                 pathPart.equals("gradeHistory") || 
                 (isNotes = pathPart.equals("gradeHistoryNotes"))) 
        {
            String gradeDetailId = getNextElement(parsedURI, i + 1);
            if (gradeDetailId != null) 
            {
              parameterMap.put(MAPKEY_GRADEDETAIL_ID, gradeDetailId);
            }
        }
        if(isNotes) 
        {
          // Once set, the notes flag stays set for the rest of the walk, even if later segments
          // are not notes keywords.
          parameterMap.put(MAPKEY_NOTES_INDICATOR, "true");
        }
      }
    }
    return parameterMap;
  }

  private String getNextElement(String[] parsedURI, int indexToGet) 
  {
    // Returns null when indexToGet is past the end, for example when a path ends in "courses", so
    // that key is left out of the map.
    if (parsedURI.length >= indexToGet + 1) 
    {
      return parsedURI[indexToGet];
    }
    return null;
  }
}
