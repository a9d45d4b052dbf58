package blackboard.data.coursemap.impl;

import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.data.content.Content;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.Link;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.CourseToc.Target;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.ContentWrapperHelper;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.content.LearningUnitNavigationHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * Static helpers for course map items: builds view and edit URLs, resolves link location text, and
 * decides availability and editability of map entries for the current user.
 */
public class MapItemUtil
{
	/**
	 * this will provide an iteratorable list of the entitlements, any one of which allows editing the underlying 
	 * content item of a toc target, content, content_item, or application (content area) for the toc to be a "editable" true
	 */
	private static final CourseEntitlement[] _editableContentEntitlementList = {
		CourseEntitlement.DELETE_COURSE_CONTENT,
		CourseEntitlement.VIEW_ADAPTIVE_RELEASE,
		CourseEntitlement.MODIFY_COURSE_CONTENT,
		CourseEntitlement.MODIFY_ADAPTIVE_RELEASE,
		CourseEntitlement.COPY_COURSE_CONTENT,
		CourseEntitlement.CREATE_ADAPTIVE_RELEASE,
		CourseEntitlement.DELETE_ADAPTIVE_RELEASE,
		CourseEntitlement.DASHBOARD_VIEW,
		CourseEntitlement.CREATE_LEARNINGSTANDARDS_ALIGNMENT
	};

	/**
	 * For lessons this returns the lesson page URL. Otherwise it uses the handler's view URL, and
	 * when that is empty it falls back to the content listing. Unlike getContentViewUrl, the
	 * handler URL is returned without wrapping.
	 */
	public static String getContentTocViewUrl(Content content, Course course, boolean isLesson)
	{	
	    // for lessons, return the url for the lesson page
	    if (isLesson)
	    {
	        return LearningUnitNavigationHelper.buildViewUrl(course.getId(), content.getId());
	    }
        
        Context ctx = ContextManagerFactory.getInstance().getContext();
        ContentHandlerWrapper chw = ContentHandlerWrapper.getInstance(course, ctx.getGroup());
        
		boolean isFolder = content.getIsFolder();
		String viewUrl = chw.getViewUrl(content);
		if (StringUtil.notEmpty(viewUrl))
		{
		    return viewUrl;
		}
		else 
		{
			Id contentId = content.getId();
			// Folders list themselves; other items list their parent and add an anchor for the
			// item. For example, item 7 in folder 3 gives content_id=3#7 in external form.
			Id cId = isFolder ? contentId : content.getParentId();
			String anchor = isFolder ? "" : "#" + contentId.toExternalString();
			return "/webapps/blackboard/content/listContent.jsp?course_id=" + course.getId().toExternalString() +
					"&content_id=" + cId.toExternalString() + anchor;			
		}
	}

	public static String getContentViewUrl(Content content, Course course, boolean isLesson)
	{	
	    // for lessons, return the url for the lesson page
	    if (isLesson)
        {
            return "/webapps/blackboard/execute/displayLearningUnit?action=viewItem&course_id="
                    + course.getId().toExternalString() + "&content_id=" + content.getId().toExternalString();
        }
	    
        Context ctx = ContextManagerFactory.getInstance().getContext();
        ContentHandlerWrapper chw = ContentHandlerWrapper.getInstance(course, ctx.getGroup());
        
		// When the handler URL is empty, the listing page is used instead, and that page is not
		// wrapped.
		String viewUrl = chw.getViewUrl(content);
		if (StringUtil.notEmpty(viewUrl))
		{
		    return ContentWrapperHelper.wrapIfRequired(viewUrl, content, course.getId());
		}
		else 
		{
			boolean isFolder = content.getIsFolder();
			Id contentId = content.getId();
			Id cId = isFolder ? contentId : content.getParentId();
			String anchor = content.getIsFolder() ? "" : "#" + contentId.toExternalString();
			return "/webapps/blackboard/content/listContent.jsp?course_id=" + course.getId().toExternalString() +
					"&content_id=" + cId.toExternalString() + anchor;			
		}
	}
	
	public static String getContentTocEditUrl(Content content, Course course)
	{
		Context ctx = ContextManagerFactory.getInstance().getContext();
		ContentHandlerWrapper chw = ContentHandlerWrapper.getInstance(course, ctx.getGroup());
		
		// Both edit builders use the handler's control-panel view URL and fall back to the
		// editable listing page.
		String editUrl = chw.getCpViewUrl(content);
		if (StringUtil.notEmpty(editUrl))
		{
		    return ContentWrapperHelper.wrapIfRequired(editUrl, content, course.getId());
		}
		else
		{
			boolean isFolder = content.getIsFolder();
			Id contentId = content.getId();
			Id cId = isFolder ? contentId : content.getParentId();
			String anchor = isFolder ? "" : "#" + contentId.toExternalString();
			return "/webapps/blackboard/content/listContentEditable.jsp?course_id=" + course.getId().toExternalString() +
			"&content_id=" + cId.toExternalString() + anchor;
		}
	}

	public static String getContentEditUrl(Content content, Course course)
	{
		Context ctx = ContextManagerFactory.getInstance().getContext();
		ContentHandlerWrapper chw = ContentHandlerWrapper.getInstance(course, ctx.getGroup());
		
		String editUrl = chw.getCpViewUrl(content);
		if (StringUtil.notEmpty(editUrl))
		{
            return ContentWrapperHelper.wrapIfRequired(editUrl, content, course.getId());
		}
		else
		{
			boolean isFolder = content.getIsFolder();
			Id contentId = content.getId();
			Id cId = isFolder ? contentId : content.getParentId();
			String anchor = isFolder ? "" : "#" + contentId.toExternalString();
			return "/webapps/blackboard/content/listContentEditable.jsp?course_id=" + course.getId().toExternalString() +
			"&content_id=" + cId.toExternalString() + anchor;
		}
	}
	
	public static String getStaffInfoViewUrl(Id staffInfoId, Id courseId)
	{
		return  "/webapps/blackboard/content/launchLink.jsp?course_id=" + courseId.toExternalString() + 
		"&tool_id=" + staffInfoId.toExternalString() + 
		"&tool_type=STAFF_INFO" +
		"&mode=view";
	}

	public static String getStaffInfoEditUrl(Id staffInfoId, Id courseId)
	{
		return  "/webapps/blackboard/content/launchLink.jsp?course_id=" + courseId.toExternalString() + 
		"&tool_id=" + staffInfoId.toExternalString() + 
		"&tool_type=STAFF_INFO" +
		"&mode=cpview";
	}	
	
	public static String getStaffInfoTitle(StaffInfo stfInfo)
	{
		String title = stfInfo.getTitle();
		
		// Folders keep their title; person entries show the formatted long name built from the
		// given name, family name and title.
		if (!stfInfo.getIsFolder())
		{
			title = LocaleManagerFactory.getInstance().getLocale().formatName(stfInfo.getGivenName(), "", stfInfo.getFamilyName(), 
					stfInfo.getSirTitle(), "", "", BbLocale.Name.LONG);				
		}		
		return title;
	}

	public static String getCourseLinkLocation(Link link) throws PersistenceException
	{
		// A null link yields an empty location rather than an error.
		if (null == link) 
			return "";
		
		Id refId = link.getReferredToId();
		Link.ReferredToType refType = link.getReferredToType();

		// build up the location text according to the type of the referred item
		if (refType == Link.ReferredToType.CONTENT)
		{
			// The location is the path of titles from loadContentPath, each title preceded by "/".
			List<Content> contentTree = ContentDbLoader.Default.getInstance().loadContentPath(refId);
			StringBuilder path = new StringBuilder();
			for (Content c: contentTree)
			{
				path.append("/").append(c.getTitle());
			}
			return path.toString();
		}
		else if (refType == Link.ReferredToType.BLOG_JOURNAL)
		{
			return BlogDAO.get().loadById(refId).getTitle();			
		}
		else if (refType == Link.ReferredToType.COLLAB_SESSION)
		{
			return CollabSessionDbLoader.Default.getInstance().loadById(refId).getTitle();			
		}
		else if (refType == Link.ReferredToType.COURSE_ASSESSMENT)
		{
			// Assessment links use the link's own title; no lookup is done.
			return link.getTitle();
		}
		else if (refType == Link.ReferredToType.COURSE_TOC)
		{
			return CourseTocDbLoader.Default.getInstance().loadById(refId).getLabel();
		}
		else if (refType == Link.ReferredToType.FORUM)
		{
			return ForumDbLoader.Default.getInstance().loadById(refId).getTitle();
		}
		else if (refType == Link.ReferredToType.GROUP)
		{
			return GroupDbLoader.Default.getInstance().loadById(refId).getTitle();			
		}
		else if (refType == Link.ReferredToType.MODULE_PAGE)
		{
			return TabDAO.get().loadById(refId).getLabel();			
		}	 
		else if (refType == Link.ReferredToType.STAFF_INFO)
		{
			StaffInfo stfInfo = StaffInfoDbLoader.Default.getInstance().loadById(refId);
			return LocaleManagerFactory.getInstance().getLocale().formatName(stfInfo.getGivenName(), "", stfInfo.getFamilyName(), 
					stfInfo.getSirTitle(),  BbLocale.Name.LONG);			
		}
		else if (refType == Link.ReferredToType.TOOL)
		{
			return NavigationItemDbLoader.Default.getInstance().loadById(refId).getLabel();			
		}
		else
		{
			// Unlisted referred types give an empty location.
			return "";
		}
	}
	
	/**
	 * 	 Determine if a given CourseToc is available to the User depending
     *   upon several factors :
     *   The user's role within the course ( block users ),
     *   Whether or not the CourseToc entry is enabled,
     *   Whether or not guests should be allowed to see the CourseToc item.  
     *   Whether or not the CourseToc item should 
     *   be made available to observers
     *   
     *   The course membership may be null (i.e. user is not enrolled in the target course)
	 */
	 public static boolean isCourseTocAvailable(CourseToc toc, User user, CourseMembership membership, Id courseId)
	 {
	 	if (!toc.getIsEnabled()) 
	 		return false;
	 	
	 	if (membership != null)
	 	{
	 		//for users with course membership, check both membership and row status to see if they
	 		//are available
	 		if (!membership.getIsAvailable() || (membership.getBbAttributes().getInteger("RowStatus") != 0))
	 			return false;
	 	}
	 		
		//if guests can always access this map item
	 	if (toc.getAllowGuests())
	 		return true;

	 	//without a course membership, access is only permitted to course level admins
	 	//or to observers of a course member
		if (membership == null)
		{
			// No membership: only course support, course creator and system admin roles, or
			// observers of an enrolled member, get through.
			if (userHasCourseAdminPrivileges(user))
				return true;

			//an observer may be in the course and not enrolled
			if (ObserverUtil.isObserver(user))
				return isTocAvailableToObserver(toc, user, courseId);

			return false;
		}

		// Observers with a membership are still judged by the observer rules, not as ordinary
		// members.
		if (ObserverUtil.isObserver(user))
			return isTocAvailableToObserver(toc, user, courseId);

		//now we are down to true students, instructor(s) and anonymous (if permitted)
		//if GUEST; if they are allowed, then they are allowed to see the courseToc
		if (GuestUtil.isGuest(user, membership))
			return toc.getAllowGuests();

		//otherwise, this user is a student or instructor who is in the course...so return true
		return true;
		
	 }
	
	
    //make sure that this item is available to
    //observers and that there is a current course association between the
    //observee and the associated course.
    private static boolean isTocAvailableToObserver(CourseToc toc, User observer, Id courseId)
    {
    	return (toc.getAllowObservers() && isObservingCourseMember(observer, courseId));
    }
	
 //The observer is attempting to access a CourseMap item in the given
    //course. To determine that we first find the association between the
    //observer and the observee.  If one exists, then iterate over the list
    //of observees until a course membership for the passed courseId is found
    private static boolean isObservingCourseMember(User user, Id courseId)
    {
       //this user might be an observer but we need to make sure that the
       //observee is also a member of the associated course
       boolean isCourseMember = false;

       // A null course id is treated as "not a member" rather than an error.
       if (null == courseId)
          return isCourseMember;

       List<User> list = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(user);
       if (CollectionUtils.notEmpty(list))
       {
          for (User observedUser : list)
          {
             Id userId = observedUser.getId();
             try
             {
                // Only the lookup succeeding matters; the membership returned is not inspected, so
                // an unavailable membership still counts.
                CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
                isCourseMember = true;
                break;
             }
             catch (KeyNotFoundException kfnExcep)
             {
                //observed user is not a course member
             }
             catch (PersistenceException pex)
             {
                LogServiceFactory.getInstance().logError("Invalid courseId string or user submitted to loadByCourseAndUserId",pex);
             }
          }
       }

       return isCourseMember; 
    }

    private static boolean userHasCourseAdminPrivileges(User user)
    {
       if (user == null)
          return false;
       User.SystemRole userSystemRole = user.getSystemRole();
       if (userSystemRole != null)
       {
          // Only these three system roles bypass course membership; a null role or a null user
          // gets false.
          return (userSystemRole == User.SystemRole.COURSE_SUPPORT) ||
                (userSystemRole == User.SystemRole.COURSE_CREATOR) ||
                (userSystemRole == User.SystemRole.SYSTEM_ADMIN);
       }
       return false;
    }

    /**
     * recurse upward in the content tree checking the availability status of parents
     * @param contentId
     * @param contentMap
     * @param statusMap
     */
    public static boolean isContentAvailable(Id contentId, Map<Id, Content> contentMap, Map<Id, ContentStatus> statusMap)
    {
    	Content content = contentMap.get(contentId);
    	boolean isAvailable = false;
    	
    	// Content with no status entry, or a null statusMap, counts as not available, and so does
    	// every descendant of it.
    	if (statusMap != null)
    	{
    		ContentStatus status = statusMap.get(contentId);
    		if (status != null)
    		{
	    		isAvailable = status.getIsVisible();
    		}
    	}
    	
    	// The recursion runs only while the parent is present in contentMap. A parent missing from
    	// the map ends the walk and leaves the result as this node's own visibility.
    	if ((content != null ) && (content.getParentId().isSet()))
    	{
    		isAvailable = isAvailable && isContentAvailable(content.getParentId(), contentMap, statusMap);
    	}
    	return isAvailable;
    }

    /**
     * recurse upward in the staffInfo tree checking the availability status of parents
     * @param staffInfo
     * @param infoMap
     */
    public static boolean isStaffInfoAvailable(StaffInfo staffInfo, Map<Id, StaffInfo> infoMap) throws PersistenceException
    {
    	boolean isAvailable = staffInfo.getIsAvailable();
    	
    	if (staffInfo.getParentId().isSet())
    	{
    		StaffInfo parentInfo = infoMap.get(staffInfo.getParentId());
    		if (parentInfo == null)
    		{
    			// A parent missing from infoMap is loaded and added to the caller's map. Later
    			// calls sharing the map reuse it, and the map grows as a side effect.
    			parentInfo = StaffInfoDbLoader.Default.getInstance().loadById(staffInfo.getParentId());
    			infoMap.put(parentInfo.getId(), parentInfo);
    		}
    		isAvailable = isAvailable && isStaffInfoAvailable(parentInfo, infoMap);
    	}
    	return isAvailable;
    }

    public static boolean isContentEditable(String target, String application)
    {
    	// The string target is mapped to the enum by field name before delegating.
    	return isContentEditable( (CourseToc.Target) CourseToc.Target.fromFieldName(target, CourseToc.Target.class), application);
    }

    /**
     * True as soon as any one entitlement in the list is held. The loop breaks on the first match,
     * so later entitlements are not checked once access is found.
     */
    public static boolean hasContentEditableEntitlement()
    {
    	boolean ret = false;
    	for (CourseEntitlement entitlement: _editableContentEntitlementList)
    	{
    		ret = entitlement.isEntitled();
    		if (ret)
    			break;
    	}    	
    	return ret;
    }
    
    public static String getContentEditableEntitlementMessage()
    {
    	StringBuilder sb = new StringBuilder();
    	for (CourseEntitlement entitlement: _editableContentEntitlementList)
    	{
    		sb.append(entitlement.getEntitlementUid() + "," );
    	}
    	// Drops the trailing comma added after the last uid; the array is non-empty, so the string
    	// always has at least one character to remove.
    	return sb.toString().substring(0, sb.length() - 1);
    }
    
    /**
     * utility method to determine if a map item is editable by the current user
     * @param target
     * @param application
     */
    public static boolean isContentEditable(CourseToc.Target target, String application)
    {
    	boolean ret = false;
    	try
    	{
	    	// CONTENT_AREA is compared with application.equals, so a null application with an
	    	// APPLICATION target throws and surfaces as the RuntimeException below.
	    	if (target == Target.CONTENT || target == Target.CONTENT_ITEM || 
	    			(target == Target.APPLICATION && 
	    					application.equals(CourseNavigationApplicationType.CONTENT_AREA.getApplicationString())))
	    	{
	    		ret = hasContentEditableEntitlement() || 
	    			CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled();
	    	}
	    	else if (target == Target.APPLICATION)
	    	{
	    		if (application.equals(CourseNavigationApplicationType.CS_PORTFOLIO.getApplicationString()) ||
	    				application.equals(CourseNavigationApplicationType.EMAIL.getApplicationString()) ||
	    				application.equals(CourseNavigationApplicationType.GLOSSARY.getApplicationString()) ||
	    				application.equals(CourseNavigationApplicationType.MESSAGES.getApplicationString()) ||
	    				application.equals(CourseNavigationApplicationType.COLLAB.getApplicationString())||
	    				application.equals(CourseNavigationApplicationType.GROUPS.getApplicationString())||
	    				application.equals(CourseNavigationApplicationType.ADDRESS_BOOK.getApplicationString())||
						application.equals(CourseNavigationApplicationType.BLOGS.getApplicationString()) ||
						application.equals(CourseNavigationApplicationType.JOURNAL.getApplicationString()) ||
						application.equals(CourseNavigationApplicationType.TASKS.getApplicationString()) ||
						application.equals(CourseNavigationApplicationType.ANNNOUNCEMENTS.getApplicationString()) ||
						application.equals(CourseNavigationApplicationType.CALENDAR.getApplicationString())
	    		){
		    		// Editability follows the entitlement on the tool's control-panel navigation
		    		// entry; CONFIGURE_COURSE_AREAS grants it for every branch.
		    		NavigationItem nItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(
		    				application, NavigationItem.ComponentType.CP_ENTRY);
		    		ret = SecurityUtil.userHasEntitlement(nItem.getEntitlementUid()) || 
			    			CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled(); 
	    		}
	    		else if (application.equals(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString()))
	    		{
		    		// The discussion board is looked up by its internal handle instead of by
		    		// application and component type.
		    		NavigationItem nItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle("discussion_board_toggle_edit");
			    	ret = SecurityUtil.userHasEntitlement(nItem.getEntitlementUid()) || 
		    			CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled();    			
	    		}
	    	}
	    	else if (target == Target.STAFF_INFO)
	    	{
	    		NavigationItem nItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(application, NavigationItem.ComponentType.CP_ENTRY);
	    		ret = SecurityUtil.userHasEntitlement(nItem.getEntitlementUid()) || 
		    			CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled();
	    	}
    	}
    	catch (Exception e)
    	{
    		throw new RuntimeException("An error occurred while creating the CourseTocItem:" + e.getMessage(), e);
    	}
    	// Targets and applications not listed above are not editable.
    	return ret;
    }
}
