/*
 * Resolver component under the "response" key that turns response variables into values for one
 * Response. The constructor stores the response and loads its deployment's criteria once; resolve
 * dispatches on the method name and loads courses, memberships, users or roles as needed. Role
 * values come from matching the response's stored criteria to those deployment criteria by id.
 * Checked exceptions are rethrown wrapped in NestedRuntimeException.
 */
package blackboard.platform.deployment.util;

import blackboard.base.BbList;
import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.ResponseCriterion;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.deployment.service.impl.DeploymentCriterionDAO;
import blackboard.platform.deployment.service.impl.ResponseCriterionDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.resolver.ResolverComponent;

import java.util.List;

/**
 * Resolves dynamic response specific data.
 */
public class ResponseResolver implements ResolverComponent
{
  public ResponseResolver(Response response)
  {
    _response = response;
    
    DeploymentCriterionDAO deploymentCriterionDAO = DeploymentCriterionDAO.getInstance();
    // The response must be non-null here because its deployment id is read; the criteria are
    // loaded with transient fields, and the role lookups below reuse them.
    _deploymentCriteria = deploymentCriterionDAO.loadByDeploymentIdWithTransientFields(_response.getDeploymentId());

  }

  public String[] getKeys()
  {
    return new String[]{"response"};
  }

  public String resolve(String method, String[] attributes)
  {

    String value = null;

    try
    {
      if (null == _response) {
        return value;
      }

      // Method names match case-insensitively; an unknown method leaves value null.
      if ("id".equalsIgnoreCase(method))
      {
        value = _response.getId().toExternalString();
      }
      else if ("ownerTitle".equalsIgnoreCase(method))
      {
        value = _response.getOwnerTitle();
      }
      else if ("emailAddress".equalsIgnoreCase(method))
      {
        value = _response.getEmailAddress();
      }
      else if ("courseName".equalsIgnoreCase(method))
      {
        Id courseId = _response.getCourseId();

        // courseName requires a valid primary-key id, while the other course branches below only
        // require a non-null id.
        if (Id.isValidPkId(courseId))
        {
          CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
          Course course = courseLoader.loadById(courseId);

          value = course.getDisplayTitle();
        }        
      }
      else if ("instructorNames".equalsIgnoreCase(method))
      {
        Id courseId = _response.getCourseId();

        if (courseId != null)
        {
          value = getInstructorNames(courseId);
        }
      }
      else if ("courseOrgRole".equalsIgnoreCase(method))
      {
        Id courseId = _response.getCourseId();

        if (courseId != null)
        {
          value = getCourseOrgRole();
        }
      }
      else if ("portalRoles".equalsIgnoreCase(method))
      {
        // Portal roles are resolved only for responses without a course id; course-based responses
        // give null.
        Id courseId = _response.getCourseId();

        if (courseId != null)
        {
          // course based deployments don't support portal role.
          value = null;
        }
        else
        {
          value = getPortalRoles();
        }
      }
    }
    catch (Exception exception)
    {
      throw new NestedRuntimeException(exception);
    }

    return value;
  }

  /**
   * Loads the course's memberships that carry the instructor flag and joins each user's name,
   * formatted for the current locale, with ", "; a course with no instructors gives "".
   */
  private String getInstructorNames(Id courseId)
  throws PersistenceException, KeyNotFoundException
  {
    StringBuilder instructorNames = new StringBuilder();

    CourseMembershipDbLoader cmLoader = CourseMembershipDbLoader.Default.getInstance();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    
    BbList<CourseMembership> instructorMemberShips =
      cmLoader.loadByCourseIdAndInstructorFlag(courseId);

    boolean firstTime = true; 
    for (CourseMembership instructorMemberShip : instructorMemberShips)
    {
      if (firstTime)
      {
        firstTime = false;
      }
      else
      {
        // The separator is added before the user is loaded, so with instructors A, a missing user
        // and B the result is "A, , B".
        instructorNames.append(", ");
      }

      User instructor;
      
      // if user doesn't exist, make a note, and proceed.
      try
      {
        instructor = userLoader.loadById(instructorMemberShip.getUserId());
      }
      catch(KeyNotFoundException kne)
      {
        // A missing user is logged and skipped rather than failing the whole resolve.
        LogServiceFactory.getInstance().log("Could not locate user with Id=" + 
            instructorMemberShip.getUserId().getExternalString(),
            LogService.Verbosity.ERROR);
        instructor = null;
      }

      if (instructor != null)
      {
        instructorNames.append(locale.formatName(instructor, BbLocale.Name.DEFAULT));
      }
    }

    return instructorNames.toString();
  }

  /**
   * Loads the response's criteria by its base id and pairs each with the deployment criterion of
   * the same id; the first CourseRole or OrgRole match returns that role's course or org name, and
   * no match gives null.
   */
  private String getCourseOrgRole()
  throws KeyNotFoundException, PersistenceException
  {
    ResponseCriterionDAO responseCriterionDAO = ResponseCriterionDAO.getInstance();
    List<ResponseCriterion> reponseCriteria = responseCriterionDAO.loadByResponseId(_response.getBaseId());

    for(ResponseCriterion responseCriterion : reponseCriteria)
    {
      for(DeploymentCriterion deploymentCriterion : _deploymentCriteria)
      {
        if(deploymentCriterion.getId().equals(responseCriterion.getDeploymentCriterionId()))
        {
          if(deploymentCriterion.getReferenceType() == DeploymentCriterionType.CourseRole)
          {
            CourseRole courseRole = getRole(deploymentCriterion);
            return courseRole.getCourseName();
          }
          else if(deploymentCriterion.getReferenceType() == DeploymentCriterionType.OrgRole)
          {
            CourseRole orgRole = getRole(deploymentCriterion);
            return orgRole.getOrgName();
          }
        }
      }
    }

    return null;
  }

  private CourseRole getRole(DeploymentCriterion deploymentCriterion)
  throws KeyNotFoundException, PersistenceException
  {
    // The role is looked up by the identifier stored on the criterion.
    String roleDbIdentifier = deploymentCriterion.getCourseRole();
    CourseRole courseRole = CourseRoleDbLoader.Default.getInstance().loadByIdentifier(roleDbIdentifier);
    return courseRole;
  }

  /**
   * Collects the labels of every matched PortalRole criterion, in response-criteria order; two
   * matches labelled L1 and L2 give "L1, L2", and none gives "".
   */
  private String getPortalRoles()
  {
    StringBuilder portalRolesSB = new StringBuilder();
    boolean firstRole = true;
    ResponseCriterionDAO responseCriterionDAO = ResponseCriterionDAO.getInstance();
    List<ResponseCriterion> reponseCriteria = responseCriterionDAO.loadByResponseId(_response.getBaseId());

    for(ResponseCriterion responseCriterion : reponseCriteria)
    {
      for(DeploymentCriterion deploymentCriterion : _deploymentCriteria)
      {
        if(deploymentCriterion.getId().equals(responseCriterion.getDeploymentCriterionId()))
        {
          if(deploymentCriterion.getReferenceType() == DeploymentCriterionType.PortalRole)
          {
            if(firstRole)
            {
              firstRole = false;
            }
            else
            {
              portalRolesSB.append(", ");
            }
            portalRolesSB.append(deploymentCriterion.getLabel());
          }
        }
      }
    }

    return portalRolesSB.toString();
  }

  private Response _response = null;
  private List<DeploymentCriterion> _deploymentCriteria;
}
