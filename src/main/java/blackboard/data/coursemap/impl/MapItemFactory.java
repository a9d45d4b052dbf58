/*
 * Builds the tree of map items behind a course's navigation map. It covers course
 * table-of-contents entries, content, tool navigation items, staff information, forums, groups,
 * blogs and collaboration sessions. Each create overload builds one item from the preloaded
 * CourseMapData, working out an icon, view and edit launch URLs and an availability flag. The
 * get...Children methods turn a parent's children into a list by calling create again, so with
 * recurse set a whole subtree is built depth-first. Every launch URL comes from getLinkUrl, and
 * the larger create methods wrap any exception in a RuntimeException that keeps the cause.
 */
package blackboard.data.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.Link;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.course.Group;
import blackboard.data.course.PortfolioToolsUtil;
import blackboard.data.coursemap.ContentMapItem;
import blackboard.data.coursemap.ContentTocItem;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.data.coursemap.MapItem;
import blackboard.data.coursemap.NavigationMapItem;
import blackboard.data.coursemap.NavigationTocItem;
import blackboard.data.coursemap.StaffInfoMapItem;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.ContentWrapperHelper;
import blackboard.platform.blog.Blog;
import blackboard.platform.security.UrlParameterLock;
import blackboard.util.CdnUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A factory for creating default implementations of the different MapItem objects. This factory can be used to create
 * MapItem objects for individual items or lists of MapItem objects that have already been recursively built for a 
 * specific parent item
 */
public class MapItemFactory 
{
  /**
   * Picks the kind of item from the entry's target type. Returns null when the course is
   * unavailable by duration for this membership, when an application entry's navigation item is
   * unavailable, when the portfolio tool is excluded, or when the target type matches no branch
   * below.
   */
  public static CourseTocItem create(CourseToc toc, User user, CourseMembership membership, 
                                     CourseMapData mapData, boolean recurse, boolean isOpenInParentWindow)
  {
    try{
    Course course = mapData.getCourse();
    // This gate comes first, so no URLs are built and nothing is loaded for a course outside its
    // duration.
    boolean isCourseAvailableByDuration =
      CourseUtil.courseIsAvailableByDuration(true, course, null, null, membership);
    if(!isCourseAvailableByDuration) {
      return null;
    }
    String courseIdStr = course.getId().toExternalString();
    Id courseId = course.getId();
    // default icon URL used
    String iconUrl = CdnUtil.getCdnURL("/images/ci/icons/folderopen_ti.gif");
    String viewUrl = null;
    String editUrl = null;
    CourseTocItem result = null;
    
    // Each branch below sets result at most once; the shared iconUrl default is overridden only
    // where a branch finds a non-empty icon.
    CourseToc.Target targetType = toc.getTargetType();
    
    if (targetType == CourseToc.Target.APPLICATION)
    {
      NavigationItemControl nic = NavigationItemControl.createInstance(toc.getInternalHandle());
      
      // result is still null here, so this returns null and the entry drops out of the map.
      if (!nic.isAvailable(course))
      {
        return result;
      }
      
      String application = nic.getNavigationItem().getApplication();
      
      //Exclude the portfolio tool from the tools area under certain circumstances
      if( !PortfolioToolsUtil.isPortfolioToolAndPortfolioIsDisabled(application)) 
      {
        String navIcon = CourseNavigationUtil.getTreeIconForNavigationItem(nic);
        if (StringUtil.notEmpty(navIcon))
          iconUrl = navIcon;
          
        // With no toc id, getLinkUrl takes the tool branch; for course id C and item id N this
        // gives
        // /webapps/blackboard/content/launchLink.jsp?course_id=C&tool_id=N&tool_type=TOOL&mode=view.
        viewUrl = getLinkUrl(courseIdStr, nic.getNavigationItem().getId().toExternalString(), null, "TOOL", "view");
        // Default edit URL is the same tool in cpview mode. The branches below may replace it with
        // a different navigation item.
        editUrl = getLinkUrl(courseIdStr, nic.getNavigationItem().getId().toExternalString(), null, "TOOL", "cpview");
        
        // For these applications, the edit link is pointed at the application's CP_ENTRY
        // navigation item, but only when isContentEditable allows it; otherwise the cpview link on
        // the tool item itself is kept.
        if (application.equals(CourseNavigationApplicationType.CS_PORTFOLIO.getApplicationString()) || 
            application.equals(CourseNavigationApplicationType.EMAIL.getApplicationString()) ||
            application.equals(CourseNavigationApplicationType.GLOSSARY.getApplicationString())||
            application.equals(CourseNavigationApplicationType.MESSAGES.getApplicationString())||
            application.equals(CourseNavigationApplicationType.COLLAB.getApplicationString())||
            application.equals(CourseNavigationApplicationType.GROUPS.getApplicationString())||
            application.equals(CourseNavigationApplicationType.ADDRESS_BOOK.getApplicationString())||
            application.equals(CourseNavigationApplicationType.BLOGS.getApplicationString())||
            application.equals(CourseNavigationApplicationType.JOURNAL.getApplicationString())||
            application.equals(CourseNavigationApplicationType.TASKS.getApplicationString())||
            application.equals(CourseNavigationApplicationType.ANNNOUNCEMENTS.getApplicationString())||
            application.equals(CourseNavigationApplicationType.CALENDAR.getApplicationString()))
        {
          // The CP_ENTRY item is loaded whether or not the editable check below passes.
          NavigationItem nItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(nic.getNavigationItem().getApplication(), NavigationItem.ComponentType.CP_ENTRY);
          if (MapItemUtil.isContentEditable(targetType, application))
          {
            NavigationItemControl cPNic = NavigationItemControl.createInstance(nItem.getInternalHandle());
            editUrl = getLinkUrl(courseIdStr, cPNic.getNavigationItem().getId().toExternalString(), null, "TOOL", "cpview");    
          }
        }
        else if (application.equals(CourseNavigationApplicationType.TOOLS_AREA.getApplicationString()))
        {
          // Records on the passed-in toc whether the tools area has any children, treating a null
          // list the same as an empty one, so this call changes the caller's object.
          List<NavigationItemControl> children = nic.loadChildren();
          toc.setContentEmpty(children == null || children.size() == 0);
        }
        else if (application.equals(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString()))
        {
          // Discussion board editing goes through the navigation item with this fixed internal
          // handle instead of a CP_ENTRY lookup.
          NavigationItem nItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle("discussion_board_toggle_edit");
          if (MapItemUtil.isContentEditable(targetType, application))
          {
            NavigationItemControl cPNic = NavigationItemControl.createInstance(nItem.getInternalHandle());
            editUrl = getLinkUrl(courseIdStr, cPNic.getNavigationItem().getId().toExternalString(), null, "TOOL", "cpview");
          }
        }
        
        // Both the entry's own availability and the navigation item's availability must hold. The
        // guest check tells the latter whether this user counts as a guest in this membership.
        boolean isAvailable = MapItemUtil.isCourseTocAvailable(toc, user, membership, courseId) &&
                              CourseNavigationUtil.isNavigationItemAvailableInCourse(nic, user, course, membership, GuestUtil.isGuest(user, membership));
        
        result = new NavigationTocItem(toc, nic, iconUrl, viewUrl, editUrl, isAvailable, isOpenInParentWindow);
        
        // Children are built only when recurse is set. Otherwise the item keeps whatever children
        // the constructor gives it.
        if (recurse)
          result.setChildren(getNavigationItemChildren(nic, user, membership, mapData, recurse));
      }
    }
    else if (targetType == CourseToc.Target.CONTENT_ITEM || targetType == CourseToc.Target.CONTENT)
    {
      boolean isAvailable = false;
      // The content is looked up in the preloaded map data by the entry's content id, not loaded
      // from the database.
      Content cnt = mapData.getContent(toc.getContentId());
  
      // Availability combines the entry's own rules with the content's availability, as judged
      // from the content map and this user's status map.
      isAvailable = MapItemUtil.isCourseTocAvailable(toc, user, membership, courseId) &&
                    MapItemUtil.isContentAvailable(cnt.getId(), mapData.getContentMap(), mapData.getUserContentStatusMap(user.getId()));    
      
      // Only CONTENT entries also need the content area application to be available to the user;
      // CONTENT_ITEM entries skip this check.
      if (targetType == CourseToc.Target.CONTENT)
      {
        isAvailable = isAvailable && NavigationApplicationUtil
          .isCourseAppAvailableToUser(course, user, membership, CourseNavigationApplicationType.CONTENT_AREA
            .getApplicationString());
      }
      
      // The reviewed flag comes from this user's stored status for the content.
      result = new ContentTocItem(toc, cnt, course, isAvailable, 
                                  mapData.getContentStatus(cnt.getId(), user.getId()).getReviewed(), isOpenInParentWindow);
      
      if (recurse)
        result.setChildren(getContentChildren(cnt, user, false,  mapData, recurse));
    }
    else if (targetType == CourseToc.Target.LINK)
    {
      // Passing a toc id makes getLinkUrl ignore tool id and type, giving
      // ...?course_id=C&toc_id=T&mode=view.
      viewUrl = getLinkUrl(courseIdStr, null, toc.getId().toExternalString(), null, "view");
      editUrl = getLinkUrl(courseIdStr, null, toc.getId().toExternalString(), null, "cpview");
      // The link record referring to this entry supplies the wrapping decision, the icon and the
      // referred-to type and id.
      Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(toc.getId(), Link.ReferrerType.COURSE_TOC);

      //view and edit for URL in popup or frames
      if(ContentWrapperHelper.linkTargetNeedsWrapping(link)) {
        // Both URLs are wrapped using the entry's label as the wrapper title, so view and edit
        // open the same way.
        viewUrl = ContentWrapperHelper.getContentWrapperLink(courseId, toc.getLabel(), viewUrl);
        editUrl = ContentWrapperHelper.getContentWrapperLink(courseId, toc.getLabel(), editUrl);
      }
      
      // A non-empty icon from the link replaces the default folder icon.
      String linkIcon = CourseNavigationUtil.getTreeIconForLink(link);
      if (StringUtil.notEmpty(linkIcon)) 
        iconUrl = linkIcon;
      
      result = new CourseTocItem(toc, iconUrl, viewUrl, editUrl, MapItemUtil.isCourseTocAvailable(toc, user, membership, courseId), isOpenInParentWindow);
      
      // Set the ReferredToType and ReferredToId
      result.setLinkInfo(link.getReferredToType(), link.getReferredToId());

    }
    else if (targetType == CourseToc.Target.STAFF_INFO)
    {
      //staff information
      StaffInfo stfInfo = mapData.getRootStaffInfo();
      // Staff information tools use their root staff info id as the tool id and STAFF_INFO as the
      // tool type.
      viewUrl = getLinkUrl(courseIdStr, stfInfo.getId().toExternalString(), null, "STAFF_INFO", "view");
      // Edit starts as the view link. It becomes cpview only when staff information is editable,
      // so other users get identical view and edit URLs.
      editUrl = getLinkUrl(courseIdStr, stfInfo.getId().toExternalString(), null, "STAFF_INFO", "view");
      
      if (MapItemUtil.isContentEditable(targetType, "staff_information"))
        editUrl = getLinkUrl(courseIdStr, stfInfo.getId().toExternalString(), null, "STAFF_INFO", "cpview");
      
      // Availability needs both the entry's rules and the root staff info's own availability from
      // the staff info map.
      boolean isAvailable = MapItemUtil.isCourseTocAvailable(toc, user, membership, courseId) &&
                            MapItemUtil.isStaffInfoAvailable(stfInfo, mapData.getStaffInfoMap());
      
      result = new CourseTocItem(toc, iconUrl, viewUrl, editUrl,isAvailable, isOpenInParentWindow);
      
      // Set the ReferredToType and ReferredToId
      result.setLinkInfo(Link.ReferredToType.STAFF_INFO, stfInfo.getId());
      
      // Recursion starts from the root staff info, so the whole staff info folder tree hangs under
      // this entry.
      if (recurse)
        result.setChildren(getStaffInfoChildren(stfInfo, mapData, recurse));
    }
    else if (targetType == CourseToc.Target.DIVIDER)
    {
      // Dividers have no URLs and are always marked available, whatever the entry's availability
      // settings say.
      result = new CourseTocItem(toc, iconUrl, null, null, true, isOpenInParentWindow);
    }
    else if (targetType == CourseToc.Target.URL)
    {
      // URLs opened in a new window are used unchanged as both the view and the edit URL.
      String newURL = toc.getUrl();
    
      if (!toc.getLaunchInNewWindow())
      {
        // Otherwise the URL is wrapped in the course content wrapper with the entry label as
        // title.
        newURL = ContentWrapperHelper.getContentWrapperLink(course.getId(), toc.getLabel(), toc.getUrl());
        // Securing runs after wrapping, so it applies to the wrapper link's parameters and not to
        // the raw URL alone.
        newURL = UrlParameterLock.getInstance().secureUrlParameters(newURL);
      }
      
      result = new CourseTocItem(toc, iconUrl, newURL, newURL,
                                 MapItemUtil.isCourseTocAvailable(toc, user, membership, courseId), isOpenInParentWindow);
    }
    else if (targetType == CourseToc.Target.SUBHEADER)
    {
      // Subheaders, like dividers, carry no URLs and are always available.
      result = new CourseTocItem(toc, iconUrl, null, null, true, isOpenInParentWindow);
    }
    else if(targetType == CourseToc.Target.MODULE)
    {
        //module page
        iconUrl = CdnUtil.getCdnURL("/images/ci/icons/globe_ti.gif");
        // Module pages use the toc-id form of the launch URL, in view and cpview modes.
        viewUrl = getLinkUrl(courseIdStr, null, toc.getId().toExternalString(), null, "view");
        editUrl = getLinkUrl(courseIdStr, null, toc.getId().toExternalString(), null, "cpview");
        
        // The link is loaded only to supply the module page id that is recorded as the item's link
        // info.
        Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(toc.getId(), Link.ReferrerType.COURSE_TOC);
        // A module entry is available only if the entry itself is available and module pages are
        // enabled in the map data.
        result = new CourseTocItem(toc, iconUrl,viewUrl, editUrl, MapItemUtil.isCourseTocAvailable(toc, user, membership, courseId) && mapData.isModulePageEnabled(), isOpenInParentWindow);
      
        // Set the ReferredToType and ReferredToId
        result.setLinkInfo(Link.ReferredToType.MODULE_PAGE, link.getReferredToId());    
    }
    
    // null here means the target type matched none of the branches above.
    return result;
    }catch(Exception e){
      // Any failure above, checked or unchecked, surfaces as an unchecked exception with a message
      // naming the item type and keeping the original as its cause.
      throw new RuntimeException("An error occurred while creating " +
        "the CourseTocItem:" + e.getMessage(), e);
    }
  }

  
  /**
   * Builds one content item. Availability comes from the preloaded content map and this user's
   * status map, and the reviewed flag from the user's content status. inLesson is passed through
   * unchanged, and children are attached only when recurse is set.
   */
  public static ContentMapItem create(Content content, User user, boolean inLesson, 
                                      CourseMapData mapData, boolean recurse)
  {
    try{
      Course course = mapData.getCourse();
      
      boolean isAvailable =
        MapItemUtil.isContentAvailable(content.getId(), mapData.getContentMap(), 
                                       mapData.getUserContentStatusMap(user.getId()));
      
      ContentMapItem result = new ContentMapItem(content, course,isAvailable, 
          mapData.getContentStatus(content.getId(), user.getId()).getReviewed(), inLesson);
      
      if (recurse)
        result.setChildren(getContentChildren(content, user, inLesson, mapData, recurse));
      
      return result;
    }catch(Exception e){
      throw new RuntimeException("An error occurred while creating " +
        "the ContentMapItem:" + e.getMessage(), e);
    }
  }
  
  /**
   * Returns an empty list, never null, for content that is not a folder. Each child of a folder
   * becomes a content item through create, which in turn recurses when recurse is set.
   */
  public static List<MapItem> getContentChildren(Content parentContent, User user, boolean inLesson,
                                                 CourseMapData mapData, boolean recurse)
  {
    List<MapItem> result = new ArrayList<MapItem>();
    
    if (parentContent instanceof ContentFolder)
    {
      ContentFolder folder = (ContentFolder)parentContent;
      
      for (Content c : folder.getChildren())
      {
        result.add(create(c, user, inLesson || parentContent.getIsLesson(), mapData, recurse));
      }
    }
    
    return result;
  }
  
  /**
   * Builds one tool navigation item with no edit URL. The icon falls back to the generic tools
   * icon when the navigation item has none. forToolsArea is handed to the availability check, so
   * the same item can be judged differently inside the tools area.
   */
  public static NavigationMapItem create(NavigationItemControl nic, User user, CourseMembership membership,
                                         CourseMapData mapData, boolean recurse, boolean forToolsArea)
  {
    try{
      Course course = mapData.getCourse();
      String courseIdStr = course.getId().toExternalString();
      String iconUrl = CourseNavigationUtil.getTreeIconForNavigationItem(nic);
      if (StringUtil.isEmpty(iconUrl))
        iconUrl = CdnUtil.getCdnURL("/images/ci/icons/tools_ti.gif");
      
      String viewUrl = getLinkUrl(courseIdStr, nic.getNavigationItem().getId().toExternalString(),null, "TOOL", "view");
      
      // Unlike the course-entry path, no guest flag is computed here; null is passed in its place.
      boolean isAvailable =
        CourseNavigationUtil.isNavigationItemAvailableInCourse(nic, user, course, 
                                                               membership, null, forToolsArea);
                                     
      NavigationMapItem result = new NavigationMapItem(nic, nic.getLabel(course, user, null), iconUrl, 
                                                       viewUrl, isAvailable);
      
      // Children start as null, not an empty list, and stay null unless recurse is set.
      result.setChildren(null);
      
      if (recurse){
        result.setChildren(getNavigationItemChildren(nic, user, membership, mapData, recurse));  
      }
      
      return result;
    }catch(Exception e){
      throw new RuntimeException("An error occurred while creating " +
        "the NavigationMapItem:" + e.getMessage(), e);
    }
  }
  
  /**
   * Chooses the children by the parent's internal handle first, then by its application. Forums,
   * groups, collaboration sessions, blogs and staff info all come from the preloaded map data.
   * Parents matching no branch yield an empty list.
   */
  public static List<MapItem> getNavigationItemChildren(NavigationItemControl parentNavItem, User user,
                                                        CourseMembership membership, CourseMapData mapData, boolean recurse)
  {
    List<MapItem> result = new ArrayList<MapItem>();
    
    try
    {
      Id courseId = mapData.getCourse().getId();
      String handle = parentNavItem.getNavigationItem().getInternalHandle();
      String application = parentNavItem.getNavigationItem().getApplication();
      
      // Only the tools area itself marks its children as tools-area items. Children of the
      // send-email and personal-info items are created with forToolsArea false.
      boolean toolsArea = handle.equals(CourseNavigationApplicationType.TOOLS_AREA.getApplicationString());
      
      if (toolsArea || 
          handle.equals(CourseNavigationApplicationType.SEND_EMAIL.getApplicationString()) ||
          handle.equals(CourseNavigationApplicationType.PERSONAL_INFO.getApplicationString()))
      {
        //handle children of tools area and child of Personal Tools
        parentNavItem.loadParent();
        // Each child navigation item is built through create, which recurses again when recurse is
        // set.
        for (NavigationItemControl child : parentNavItem.loadChildren())
        {  
          result.add(create(child, user, membership, mapData, recurse, toolsArea));  
        }
      }
      else if (application.equals(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString()))
      {
  	    // Forum items never get children; create(Forum, Id) builds a single leaf item.
  	    for (Forum f : mapData.getForums())
  	    {
          result.add(create(f, courseId));
  	    }
      }
      else if (application.equals(CourseNavigationApplicationType.GROUPS.getApplicationString()))
      {
        for (Group g : mapData.getGroups())
        {
          result.add(create(g));
        }
      }
      else if (application.equals(CourseNavigationApplicationType.COLLAB.getApplicationString()))
      {
        for (CollabSession c: mapData.getCollabSessions())
        {
          result.add(create(c));
        }
      }
      else if (application.equals(CourseNavigationApplicationType.BLOGS.getApplicationString()) || 
               application.equals(CourseNavigationApplicationType.JOURNAL.getApplicationString()))
      {
        // A null blog list from the map data is treated as no blogs. Journals share this branch,
        // so they list the same blogs.
        List<Blog> blogs = mapData.getBlogs(); 
        if(blogs != null)
        {
          for(Blog b: blogs)
          {
            result.add(create(b));
          }
        }
      }
      else if (application.equals(CourseNavigationApplicationType.STAFF_INFO.getApplicationString()))
      {
        // Staff info children replace the empty list outright, rooted at the course's root staff
        // info.
        result = getStaffInfoChildren(mapData.getRootStaffInfo(), mapData, recurse);
      }
    }
    catch(Exception e)
    {
      // The message names NavigationMapItem whichever branch failed.
      throw new RuntimeException("An error occurred while creating " +
        "the NavigationMapItem:" + e.getMessage(), e);
    }
 
    return result;
  }
  
  /**
   * Builds one staff info item. Availability is read from the copy of this staff info held in the
   * map data, looked up by id, not from the object passed in.
   */
  public static StaffInfoMapItem create(StaffInfo staffInfo, CourseMapData mapData, boolean recurse)
  {
    try{
      Course course = mapData.getCourse();
      Id staffInfoId = staffInfo.getId();
      
      boolean isAvailable = MapItemUtil.isStaffInfoAvailable(mapData.getStaffInfo(staffInfoId), mapData.getStaffInfoMap());
      
      StaffInfoMapItem result = new StaffInfoMapItem(staffInfo, isAvailable, course.getId());
                                     
      // Folders start with null children; non-folders keep whatever the constructor set.
      if (staffInfo.getIsFolder())
      {
        result.setChildren(null);
      }
      
      if (recurse){
        // With recurse set, a non-folder still gets a list here, an empty one from
        // getStaffInfoChildren.
        result.setChildren(getStaffInfoChildren(staffInfo, mapData, recurse));  
      }
      
      return result;
    }catch(Exception e){
      throw new RuntimeException("An error occurred while creating " +
        "the StaffInfoMapItem:" + e.getMessage(), e);
    }
  }
  
  /**
   * Returns an empty list for anything that is not a staff info folder. Each child is built
   * through create, which carries the recursion further when recurse is set.
   */
  public static List<MapItem> getStaffInfoChildren(StaffInfo parentStaffInfo, CourseMapData mapData, boolean recurse)
  {
    List<MapItem> result = new ArrayList<MapItem>();
    
    if (parentStaffInfo instanceof StaffInfoFolder)
    {
      StaffInfoFolder folder = (StaffInfoFolder)parentStaffInfo;
      
      for (StaffInfo child : folder.getChildren())
      {
        result.add(create(child, mapData, recurse));
      }
    }
    
    return result;
  }
  
  /**
   * Forum items reuse the view URL as the edit URL, never open in the parent window and are
   * available only within the forum's date restrictions.
   */
  public static MapItem create(Forum forum, Id courseId)
  {
    //Forum Summary
    String iconUrl = CourseNavigationUtil.getTreeIconForApplication(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString());
    String viewUrl = getLinkUrl(courseId.toExternalString(), forum.getId().toExternalString(), null, "FORUM", "view");
    
    //title, icon, view URL, edit URL, is available, open in parent window
    MapItem result = new MapItem(forum.getTitle(), iconUrl, viewUrl, viewUrl, forum.getIsAvailableWithinDateRestrictions(), false);
    
    // Set the ReferredToType and ReferredToId
    result.setLinkInfo(Link.ReferredToType.FORUM, forum.getId());
    
    return result;
  }
  
  /**
   * Groups take their course id from the group itself, not from the map data, and the group's own
   * flag decides availability.
   */
  public static MapItem create(Group group)
  {
    String iconUrl = CourseNavigationUtil.getTreeIconForApplication(CourseNavigationApplicationType.GROUPS.getApplicationString());
    String viewUrl = getLinkUrl(group.getCourseId().toExternalString(), group.getId().toExternalString(), null, "GROUP", "view");
    
    //title, icon, view URL, edit URL, is available, open in parent window
    MapItem result = new MapItem(group.getTitle(), iconUrl, viewUrl, viewUrl, group.getIsAvailable(), false);
    
    // Set the ReferredToType and ReferredToId
    result.setLinkInfo(Link.ReferredToType.GROUP, group.getId());
    
    return result;
  }
  
  /**
   * A blog is available only if its flag is set, the current time is strictly after any start date
   * and strictly before any end date. A missing date puts no limit on that side; with no start and
   * an end date that has already passed, the result is false.
   */
  public static MapItem create(Blog blog)
  {
    Calendar now = Calendar.getInstance();
    String iconUrl = CourseNavigationUtil.getTreeIconForApplication(CourseNavigationApplicationType.BLOGS.getApplicationString());
    String viewUrl = getLinkUrl(blog.getCourseId().toExternalString(), blog.getId().toExternalString(), null, "BLOG_JOURNAL", "view");
    
    boolean isAvailable = blog.getIsAvailable();
    // A start exactly equal to now is not after now, so the blog counts as not yet started.
    isAvailable = isAvailable && (blog.getStartDate() == null || now.after(blog.getStartDate()));
    isAvailable = isAvailable && (blog.getEndDate() == null || now.before(blog.getEndDate()));
    
    //title, icon, view URL, edit URL, is available, open in parent window
    MapItem result = new MapItem(blog.getTitle(), iconUrl, viewUrl, viewUrl, isAvailable, false);

    // Set the ReferredToType and ReferredToId
    result.setLinkInfo(Link.ReferredToType.BLOG_JOURNAL, blog.getId());
    
    return result;
  }

  /**
   * Collaboration sessions follow the same availability rule as blogs: the flag, plus strictly
   * inside any start and end dates that are set.
   */
  public static MapItem create(CollabSession collabSession)
  {
    Calendar now = Calendar.getInstance();
    String iconUrl = CourseNavigationUtil.getTreeIconForApplication(CourseNavigationApplicationType.COLLAB.getApplicationString());
    // The launch URL uses the session's own course id and COLLAB_SESSION as the tool type.
    String viewUrl = getLinkUrl(collabSession.getCourseId().toExternalString(), collabSession.getId().toExternalString(), null, "COLLAB_SESSION", "view");
    
    boolean isAvailable = collabSession.getIsAvailable();
    isAvailable = isAvailable && (collabSession.getStartDate() == null || now.after(collabSession.getStartDate()));
    isAvailable = isAvailable && (collabSession.getEndDate() == null || now.before(collabSession.getEndDate()));
    
    //title, icon, view URL, edit URL, is available, open in parent window
    MapItem result = new MapItem(collabSession.getTitle(), iconUrl, viewUrl, viewUrl, isAvailable, false);

    // Set the ReferredToType and ReferredToId
    result.setLinkInfo(Link.ReferredToType.COLLAB_SESSION, collabSession.getId());
    
    return result;
  }
  
  /**
   * Builds a launch URL that always begins with the course id. The toc id takes precedence: when
   * it is non-null, the tool id and tool type are left out. Values are appended as given, with no
   * encoding.
   */
  private static String getLinkUrl(String courseIdStr, String toolIdStr,
                                   String tocIdStr, String toolType, String mode)
  {
    StringBuilder result = new StringBuilder("/webapps/blackboard/content/launchLink.jsp?course_id=");
    result.append(courseIdStr);
    
    // Only a null toc id selects the tool form. A non-null tool id is ignored whenever a toc id is
    // present.
    if (tocIdStr != null)
    {
      result.append("&toc_id=").append(tocIdStr);
      result.append("&mode=").append(mode);
    }
    else 
    {
      //Tool
      result.append("&tool_id=").append(toolIdStr);
      // When both the tool id and the tool type are null, the literal text null is appended for
      // each.
      result.append("&tool_type=").append(toolType);
      result.append("&mode=").append(mode);
    }
    
    return result.toString();
  }
  
  
}
