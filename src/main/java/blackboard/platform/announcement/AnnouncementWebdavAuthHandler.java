package blackboard.platform.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.ExtensionAuthHandler;

/* 
 * Checks that the logged in user has permission to access an announcement resource via webDAV
 * 
 */

public class AnnouncementWebdavAuthHandler
  implements ExtensionAuthHandler
{

  // indices of the course id and the announcement id
  private static final int ANNOUNCEMENT_INDEX = 4;

  /**
   * With split("/"), a path such as "/x/y/COURSE/announcements/ID" gives an empty token at index
   * 0, then the course at 3 and the id at 5.
   */
  private static final int ANNOUNCEMENT_ID_INDEX = 5;

  private static final int COURSE_ID_INDEX = 3;

  /**
   * Check if an incoming resource path is an announcement.
   */
  @Override
  public boolean handlesRequest(String resourcePath)
  {
    boolean canHandleRequest = false;
    String[] parsedURI = resourcePath.split("/");
    // Guards the index so short paths are declined instead of failing.
    if (parsedURI.length > ANNOUNCEMENT_INDEX)
    {
      canHandleRequest = "announcements".equals(parsedURI[ANNOUNCEMENT_INDEX]);
    }
    return canHandleRequest;
  }

  /**
   * Check if the incoming resource path of an available announcement is authorized for viewing by this user.
   */
  @Override
  public boolean isAuthorized(String resourcePath)
  {
    String[] parsedURI = resourcePath.split("/");
    // Assumes handlesRequest passed; a path with no announcement id is denied here.
    if (parsedURI.length <= ANNOUNCEMENT_ID_INDEX)
    {
      return false;
    }
    String courseIdStr = parsedURI[COURSE_ID_INDEX];
    String announcementIdStr = parsedURI[ANNOUNCEMENT_ID_INDEX];

    try
    {
      // get the course and populate the context
      CourseDbLoader cLoader = CourseDbLoader.Default.getInstance();
      Course course = cLoader.loadByCourseId(courseIdStr);
      Context ctx = ContextManagerFactory.getInstance().getContext();
      ((ContextImpl) ctx).setCourse(course);

      // load the course membership of the context user
      CourseMembership courseMembership = null;
      // Guests have no user id, so no membership is loaded and the VIEW entitlement check below
      // applies.
      if (ctx.getUserId() != Id.UNSET_ID)
      {
        courseMembership = CourseMembershipDbLoader.Default.getInstance()
            .loadByCourseAndUserId(course.getId(), ctx.getUserId());
      }

      // get the announcement and check availability
      AnnouncementManager aMgr = AnnouncementManagerFactory.getInstance();
      Id announcementId = Id.generateId(Announcement.DATA_TYPE, announcementIdStr);
      ExtendedAnnouncement announcement = aMgr.getAnnouncement(announcementId);
      if (announcement == null || !course.getId().equals(announcement.getCourseId()))
      {
        // Rejects an announcement id that belongs to a different course from the one in the path,
        // or one linked to content this user cannot reach.
        return false;
      }
      if (!announcement.getIsAvailable())
      {
        // Unavailable announcements need create rights; checkEntitlement signals failure itself
        // instead of returning a value.
        SecurityUtil.checkEntitlement("course.announcements.CREATE");
      }
      if (courseMembership == null)
      {
        // Non-members need a course-wide view entitlement.
        SecurityUtil.checkEntitlement("course.announcements.VIEW");
      }
    }
    catch (KeyNotFoundException ex)
    {
      // A missing course or announcement still needs VIEW; if that check passes, the method
      // returns true.
      SecurityUtil.checkEntitlement("course.announcements.VIEW");
    }
    catch (PersistenceException ex)
    {
      return false;
    }
    return true;
  }

}
