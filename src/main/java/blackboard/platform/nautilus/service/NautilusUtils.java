package blackboard.platform.nautilus.service;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.Tab;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.integration.exchange.CourseXO;
import blackboard.platform.nautilus.NautilusEntitlement;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NautilusUtils
{
  /**
   * Caches course home URLs keyed by the course pk1; entries are never removed, so they last for
   * the life of the class.
   */
  private static final Map<Long, String> _mapCourseLink = new ConcurrentHashMap<Long, String>(16, 0.9f, 1);

  /**
   * Caches course discussion board URLs keyed by the course pk1.
   */
  private static final Map<Long, String> _mapDBCourseLink = new ConcurrentHashMap<Long, String>(16, 0.9f, 1);

  /**
   * Caches group discussion board URLs keyed by the group pk1, not the course.
   */
  private static final Map<Long, String> _mapDBGroupLink = new ConcurrentHashMap<Long, String>(16, 0.9f, 1);

  /**
   * Returns a fresh set each call, so callers may modify it without touching the role lookup.
   */
  public static HashSet<CourseMembership.Role> getInstructorRoles()
  {
    String uid = NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlementUid();
    Set<CourseMembership.Role> roles = RoleUtil.getAllCourseRolesWithEntitlement(uid);
    return new HashSet<CourseMembership.Role>(roles);
  }

  public static HashSet<CourseMembership.Role> getStudentRoles()
  {
    String uid = NautilusEntitlement.ENTITLEMENT_FOR_STUDENT_ROLE.getEntitlementUid();
    Set<CourseMembership.Role> roles = RoleUtil.getAllCourseRolesWithEntitlement(uid);
    return new HashSet<CourseMembership.Role>(roles);
  }

  public static HashSet<CourseMembership.Role> getInstructorAndStudentRoles()
  {
    // Roles holding both entitlements appear only once because the result is a set.
    HashSet<CourseMembership.Role> roles = new HashSet<CourseMembership.Role>();
    roles.addAll(getInstructorRoles());
    roles.addAll(getStudentRoles());
    return roles;
  }

  /**
   * Joins the pk1 values of the given ids with dots.
   * If no ids are given the result is empty.
   * @param ids The IDs in the order you want them to appear
   * @return A period separated list of the ids.
   */
  public static String createParentId(Id... ids)
  {
    // Null and zero ids are treated alike and both give an empty string.
    if (null == ids || ids.length == 0)
    {
      return "";
    }
    else
    {
      StringBuilder parentId = new StringBuilder();
      for (Id id : ids)
      {
        parentId.append(IdWrapper.getPk1AsString(id)).append(".");
      }
      // Drops the trailing dot; for example, ids with pk1 12 and 34 give "12.34".
      return parentId.substring(0, parentId.length() - 1);
    }
  }

  /**
   * Creates the URL to the course home page, caching it per course.
   * @param courseId CourseId whose URL we want to retrieve
   * @return The URL with the tabTabGroup argument.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static String getCourseHomeUrl(Id courseId) throws KeyNotFoundException, PersistenceException
  {
	// The cast assumes courseId is a PkId; any other Id type throws ClassCastException.
	long notificationCourseId = ((PkId)courseId).getKey();
    // Check and put are separate steps, so two threads can both build the URL; the later put wins
    // with the same value.
    boolean isCourseUrlPresent = null != _mapCourseLink.get(notificationCourseId);


    StringBuilder redirectUrl = new StringBuilder();
    String courseUrl;
    if (!isCourseUrlPresent)
    {
    Course course = CourseManagerFactory.getInstance().getCourse(courseId);
      String tabtabGroupStr;
      // Community courses open through courseMain under the community tab, while other courses use
      // their own launch URL and tab group.
      if (course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        TabManager tabMgr = TabManagerFactory.getInstance();
        Id tabId = tabMgr.loadByNavigationItem(Tab.TabType.community.getHandle()).getId();
        tabtabGroupStr = tabMgr.getTabTabGroupIdStr(null, tabId);
        redirectUrl.append("/webapps/blackboard/execute/courseMain?course_id=").append(courseId.getExternalString());
      }
      else
      {
      CourseXO xoCourse = new CourseXO(course);
        tabtabGroupStr = xoCourse.getTabTabGroupStr();
        redirectUrl.append(xoCourse.getLaunchUrl());
      }
      courseUrl = FramesetUtil.getTabTabGroupIdUrl(tabtabGroupStr, redirectUrl.toString());
      // Cache the URL for this course
      _mapCourseLink.put(notificationCourseId, courseUrl);
    }
    else
    {
      courseUrl = _mapCourseLink.get(notificationCourseId);
    }
    return courseUrl;
  }

  /**
   * Creates the discussion board URL of the course, caching it per course.
   * @param courseId CourseId whose URL we want to retrieve
   * @return The URL with the tabTabGroup argument.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static String createCourseLinkMapForDB(Id courseId) throws KeyNotFoundException,
      PersistenceException
  {
	// Same cache-then-build flow as getCourseHomeUrl, but stored in the discussion board map.
	long notificationCourseId = ((PkId)courseId).getKey();
    boolean isCourseUrlPresent = null != _mapDBCourseLink.get(notificationCourseId);
    

    StringBuilder redirectUrl = new StringBuilder();
    String courseUrl;
    if (!isCourseUrlPresent)
    {
    Course course = CourseManagerFactory.getInstance().getCourse(courseId);
      String tabtabGroupStr;
      // Both branches use the same redirect URL; only the tab group string differs.
      if (course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        TabManager tabMgr = TabManagerFactory.getInstance();
        Id tabId = tabMgr.loadByNavigationItem(Tab.TabType.community.getHandle()).getId();
        tabtabGroupStr = tabMgr.getTabTabGroupIdStr(null, tabId);
        redirectUrl.append(NautilusUtils.getCourseDBRedirectUrl(courseId));
      }
      else
      {
      CourseXO xoCourse = new CourseXO(course);
      tabtabGroupStr = xoCourse.getTabTabGroupStr();
        redirectUrl.append(NautilusUtils.getCourseDBRedirectUrl(courseId));
      }
      courseUrl = FramesetUtil.getTabTabGroupIdUrl(tabtabGroupStr, redirectUrl.toString());
      // Cache the URL for this course
      _mapDBCourseLink.put(notificationCourseId, courseUrl.toString());
    }
    else
    {
      courseUrl = _mapDBCourseLink.get(notificationCourseId);
    }
    return courseUrl;
  }

  /**
   * Creates the group discussion board URL, caching it per group.
   * Also makes sure the course discussion board URL is cached.
   * @param courseId CourseId of the group
   * @param groupId GroupId whose URL we want to retrieve
   * @return The URL with the tabTabGroup argument.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static String createGroupLinkMapForDB(Id courseId, Id groupId)
      throws KeyNotFoundException, PersistenceException
  {
	// Keyed by the group's pk1, so the same group under a different courseId still hits this
	// cache.
	long notificationGroupId = ((PkId)groupId).getKey();
    StringBuilder redirectUrl = new StringBuilder();
    String groupUrl;
    if (null == _mapDBGroupLink.get(notificationGroupId))
    {
      // Called for its side effect of filling the course discussion board cache; the return value
      // is unused.
      NautilusUtils.createCourseLinkMapForDB(courseId);

    Course course = CourseManagerFactory.getInstance().getCourse(courseId);

    CourseXO xoCourse = new CourseXO(course);
      String tabtabGroupStr = xoCourse.getTabTabGroupStr();
      // A literal "null" string means there is no tab group
      if ("null".equals(tabtabGroupStr))
      {
        tabtabGroupStr = null;
      }
      redirectUrl.append(NautilusUtils.getGroupDBRedirectUrl(courseId, groupId));
      groupUrl = FramesetUtil.getTabTabGroupIdUrl(tabtabGroupStr, redirectUrl.toString());
      // Cache the URL for this group
      _mapDBGroupLink.put(notificationGroupId, groupUrl.toString());
    }
    else
    {
      groupUrl = _mapDBGroupLink.get(notificationGroupId);
    }
    return groupUrl;
  }

  /**
   * Builds the launch URL of the course's discussion board tool.
   * @param courseId CourseId we need the URL for.
   * @return The redirect URL.
   */
  private static String getCourseDBRedirectUrl(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    StringBuilder redirectUrl = new StringBuilder();
    NavigationItem nItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(
        CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString(), NavigationItem.ComponentType.COURSE_ENTRY);
    redirectUrl.append("/webapps/blackboard/content/launchLink.jsp?course_id=");
    redirectUrl.append(courseId.getExternalString());
    redirectUrl.append("&tool_id=").append(nItem.getId().getExternalString());
    // The mode parameter is given twice, as view and then reset.
    redirectUrl.append("&tool_type=TOOL&mode=view&mode=reset");

    return redirectUrl.toString();
  }

  /**
   * Builds the forum list URL of the group.
   * @param courseId CourseId of the group
   * @param groupId GroupId we need the URL for.
   * @return The redirect URL.
   */
  private static String getGroupDBRedirectUrl(Id courseId, Id groupId)
  {
    StringBuilder redirectUrl = new StringBuilder();
    redirectUrl.append("/webapps/discussionboard/do/conference?action=list_forums&course_id=");
    redirectUrl.append(courseId.getExternalString()).append("&nav=group_forum&group_id=");
    redirectUrl.append(groupId.getExternalString());
    return redirectUrl.toString();
  }

  /**
   * Returns the cached course home URL.  Could be null.
   * @param courseId The courseId of the URL
   * @return Course URL that is mapped to the courseId.  Could be null.
   */
  public static String getCourseLink(Id courseId)
  {
	long notificationCourseId = ((PkId)courseId).getKey();
    return _mapCourseLink.get(notificationCourseId);
  }

  /**
   * This returns the course link sitting directly in the map.  This
   * can easily be null.
   * @param courseId The courseId that should be directly correlated
   * to the URL in the map.
   * @return Course URL that is mapped to the courseId.  Could be null.
   */
  public static String getCourseDBLink(Id courseId)
  {
	long notificationCourseId = ((PkId)courseId).getKey();
    return _mapDBCourseLink.get(notificationCourseId);
  }

  /**
   * This returns the group link sitting directly in the Map.  This
   * can easily be null.
   * @param groupId The groupId that should be directly correlated to
   * the URL.
   * @return the Group URL mapped to the groupId.  Could be null.
   */
  public static String getGroupDBLink(Id groupId)
  {
	long notificationGroupId = ((PkId)groupId).getKey();
    return _mapDBGroupLink.get(notificationGroupId);
  }

  /**
   * This allows you to access the whole course home URL mapping.
   * @return The static map, or null if it is empty.
   */
  public static Map<Long, String> getCourseLinkMap()
  {
      // An empty cache is reported as null rather than an empty map, so callers must check for
      // null.
      if (_mapCourseLink.size() == 0)
      {
          return null;
      }
      // Returns the live concurrent map, so changes by the caller alter the cache.
      return _mapCourseLink;
  }

  /**
   * This allows you to access the whole course discussion board URL mapping.
   * @return The static map, or null if it is empty.
   */
  public static Map<Long, String> getCourseDBLinkMap()
  {
      if (_mapDBCourseLink.size() == 0)
      {
          return null;
      }
      return _mapDBCourseLink;
  }

  /**
   * This allows you to access the whole group discussion board URL mapping.
   * @return The static map, or null if it is empty.
   */
  public static Map<Long, String> getGroupDBLinkMap()
  {
    if (_mapDBGroupLink.size() == 0)
    {
      return null;
    }
    return _mapDBGroupLink;
  }

  /**
   * Returns the URL of the grade center of the course.
   * @param courseId the course
   * @param returnToInFrame Whether to wrap the URL in a frameset
   * @return url to the grade center for the course
   */
  public static String getGradeCenterUrl(Id courseId, boolean returnToInFrame)
  {
    return getGradeCenterGotoFwdUrl(courseId, null, false, returnToInFrame);
  }

	/**
	 * Gets a URL to jump to the Needs Grading area of the Grade Center for the given gradable item.
	 * @param courseId - Parent course
	 * @param itemContentId - The ContentId of the gradable item, used when itemId is not valid.
	 * @param itemId - The gradable item Id
	 * @param inFrameset - Encapsulate this in a frameset url
	 * @return A URL to jump to the Needs Grading area of the Grade Center for the given gradable item.
	 */
	public static String getNeedsGradingUrl(Id courseId, Id itemContentId, Id itemId, boolean inFrameset)
	{
		String targetUrl = "/webapps/gradebook/do/instructor/viewNeedsGrading?course_id=" + courseId.toExternalString();
		
		// Only when itemId is invalid is it looked up from the content id; a valid itemId always
		// takes precedence.
		if(!Id.isValid(itemId) && Id.isValid(itemContentId))
		{
			itemId = GradableItemDAO.get().getIdFromContentId(itemContentId);
		}
		// If neither id resolves, the URL has no item filter and opens the whole Needs Grading
		// list.
		if(Id.isValid(itemId))
		{
			targetUrl += "&itemFilter=" + itemId.toExternalString() + "&fromNautilusEvent=true";
		}
		
		return inFrameset ? getFramesetWrappedUrl(targetUrl) : targetUrl;
	}

	/**
	 * Gets a URL to jump to the Needs Reconciliation area of the Grade Center for the given gradable item.
	 * @param courseId - Parent course
	 * @param itemId - The gradable item Id
	 * @param inFrameset - Encapsulate this in a frameset url
	 * @return A URL to jump to the Needs Reconciliation area of the Grade Center for the given gradable item.
	 */
	public static String getNeedsReconciliationUrl(Id courseId, Id itemId, boolean inFrameset)
	{
		String targetUrl = "/webapps/gradebook/controller/reconcileGrades?course_id=" + courseId.toExternalString();
		if(Id.isValid(itemId))
		{
			targetUrl += "&id=" + itemId.toExternalString();
		}
		// Added whether or not an item id is present, unlike in getNeedsGradingUrl.
		targetUrl += "&fromNautilusEvent=true";
		
		return inFrameset ? getFramesetWrappedUrl(targetUrl) : targetUrl;
	}

  /**
   * Returns the URL of the grade center of the course, optionally forwarding to gotoUrl.
   * 
   * @param courseId
   *          the course
   * @param gotoUrl
   *          The URL to forward to; ignored when empty
   * @param gotoUrlIsFull
   *          Whether gotoUrl is a full URL
   * @param returnToInFrame
   *          Whether to wrap the URL in a frameset
   * @return url to the grade center for the course
   */
  public static String getGradeCenterGotoFwdUrl(Id courseId, String gotoUrl, boolean gotoUrlIsFull, boolean returnToInFrame)
  {
    StringBuilder gradeCenterUrl = new StringBuilder();
    gradeCenterUrl.append("/webapps/gradebook/do/instructor/enterGradeCenter?course_id=");

    gradeCenterUrl.append(courseId.toExternalString());

    // Empty or null gotoUrl leaves the plain grade center URL, and gotoUrlIsFull is then ignored.
    if(StringUtil.notEmpty(gotoUrl))
    {
      gradeCenterUrl.append("&goto=");
      // Encoded so the nested URL's own query characters do not split this one's parameters.
      gradeCenterUrl.append(UrlUtil.encodeUrl(gotoUrl));
      gradeCenterUrl.append("&gotoUrlIsFull=");
      gradeCenterUrl.append(String.valueOf(gotoUrlIsFull));
    }

    return returnToInFrame ? getFramesetWrappedUrl(gradeCenterUrl.toString()) : gradeCenterUrl.toString();
  }


  /**
   * Returns a frameset wrapped URL.
   * @param url URL to wrap.
   * @return frameset wrapped URL
   */
  private static String getFramesetWrappedUrl(String url)
  {
    return NautilusToolbox.frameUrl(url);
  }

  /**
   * Returns the URL of the grade details for the given outcome definition and course membership.
   *
   * @param outcomeDefinitionId - The outcome definition
   * @param courseId - The course
   * @param courseMemberId - The course membership
   * @param returnToFramed - Whether to wrap the URL in a frameset
   * @return The grade details URL.
   */
  public static String getGradeDetailsUrl(Id outcomeDefinitionId, Id courseId, Id courseMemberId, boolean returnToFramed)
  {
    StringBuilder gotoUrl = new StringBuilder();
    gotoUrl.append("/webapps/gradebook/do/instructor/viewGradeDetails?course_id=");
    gotoUrl.append(courseId.toExternalString());
    gotoUrl.append("&outcomeDefinitionId=");
    gotoUrl.append(outcomeDefinitionId.toExternalString());
    gotoUrl.append("&courseMembershipId=");
    gotoUrl.append(courseMemberId.toExternalString());
    return returnToFramed ? getFramesetWrappedUrl(gotoUrl.toString()) : gotoUrl.toString();
  }

  /**
   * Checks whether the contentHandler string is either a lesson plan or a learning unit
   * @param contentHandler
   */
  public static boolean isLearningUnitOrLessonPlan(String contentHandler)
  {
    String unitStr = ContentHandlerInfo.LearningUnit.getHandle();
    // The comparison ignores case, and a null contentHandler returns false.
    if(unitStr.equalsIgnoreCase(contentHandler))
    {
      return true;
    }
    unitStr = ContentHandlerInfo.LessonPlan.getHandle();
    if(unitStr.equalsIgnoreCase(contentHandler))
    {
      return true;
    }
    return false;
  }

  /**
   * Private constructor, as the class offers only static methods.
   */
  private NautilusUtils()
  {}
}
