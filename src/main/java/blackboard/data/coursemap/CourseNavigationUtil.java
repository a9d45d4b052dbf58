package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseToolUtil;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

/**
 * This is a utility class for course navigation.
 * <p>
 */
public class CourseNavigationUtil
{
  /**
   * Determines if the user, with the course membership, has an available nav item in a specific course.
   * <p>
   * Note that this method will not consider whether or not the Content item is available (this useful
   * for usage where Content may not be saved in the database, but exists on disk, such as in an import).
   * <p>
   * If bypassguest is null, whether the user is a guest in the course decides it.
   * 
   * @throws PersistenceException
   */
  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course,
      CourseMembership cm, Boolean bypassguest, boolean considerTime) throws PersistenceException
  {
    // With a null bypassguest, a guest in the course skips the access check and a non-guest has to
    // pass it.
    return isNavigationItemAvailableInCourse(nic, user, course, cm,
        bypassguest == null ? GuestUtil.isGuest(user, cm) : bypassguest, considerTime);
  }

  /**
   * Same as the full variant, without considering the visible flag.
   */
  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course,
      CourseMembership cm, boolean byPassGuestUsers) throws PersistenceException
  {
    // Delegates with considerVisibleFlag set to false.
    return isNavigationItemAvailableInCourse(nic, user, course, cm, byPassGuestUsers, false);
  }

  /**
   * Determines if the user, with the course membership, has an available nav item in a specific course.
   * <p>
   * Note that this method will not consider whether or not the Content item is available (this useful
   * for usage where Content may not be saved in the database, but exists on disk, such as in an import).
   * 
   * @param nic
   * @param user
   * @param course
   * @param cm
   * @param byPassGuestUsers
   * @param considerVisibleFlag
   * @return boolean
   * @throws PersistenceException
   */
  public static boolean isNavigationItemAvailableInCourse(final NavigationItemControl nic, final User user,
      final Course course, final CourseMembership cm, final boolean byPassGuestUsers, final boolean considerVisibleFlag)
      throws PersistenceException
  {
    // All checks must pass; any failure leaves the result false.
    boolean result = true;

    // When guests are bypassed, nic.userHasAccess is never called.
    if (!byPassGuestUsers) {
      if (!nic.userHasAccess(user, course, cm)) {
        result = false;
      }
    }

    if (result) {
      // Runs only after the access check passes, so a denied user causes no lookup. A course with
      // no entry for this handle counts as unavailable.
      CourseNavigationItem cni = CourseNavigationItemDbLoader.Default_2.getInstance().loadByCourseIdAndInternalHandle(
          course.getId(), nic.getHandle());

      if (cni == null) {
        result = false;
      } else {
        String application = nic.getNavigationItem().getApplication();

        // Both the tool check and the enabled flag are evaluated, and either one alone can make
        // the result false.
        if (!CourseToolUtil.isToolAvailableForCourseUser(application, user, course, cm, considerVisibleFlag))
        {
          result = false;
        }

        if (!cni.getIsEnabled()) {
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Get whether the navItem is a system item or a plugin one
   * 
   * @param navItem
   * @return true if navItem is a plugin item, false otherwise
   */
  public static boolean isNavigationItemFromPlugin(NavigationItem navItem)
  {
    NavigationApplication na;
    // A failed lookup is treated like a missing application, so the item counts as a system item.
    try {
      na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(navItem.getApplication());
    } catch (PersistenceException pe) {
      na = null;
    }
    if (na != null) {
      return na.getPlugInId().getIsSet();
    }
    return false;
  }

  /**
   * Get the icon to use for the passed in navigation item control
   * 
   * @param nic
   * @return icon url
   */
  public static String getTreeIconForNavigationItem(NavigationItemControl nic)
  {
    String result = getTreeIconForApplication(nic.getNavigationItem().getApplication());

    // The application icon wins; the control's large icon is used only when no application icon
    // resolves.
    if (StringUtil.isEmpty(result)) {
      String navIcon = nic.getLargeIcon();
      if (StringUtil.notEmpty(navIcon))
        result = navIcon;
    }

    return result;
  }

  /**
   * @param applicationHandle
   * @return tree icon details
   */
  public static String getTreeIconForApplication(String applicationHandle)
  {
    String result = null;
    if(StringUtil.notEmpty(applicationHandle))
    {
      try {
        // Any failure, including an unknown handle, is logged as a warning and gives null, so
        // callers must handle a null icon.
        NavigationApplication app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(applicationHandle);
        result = getTreeIconForApplication(app);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logWarning("Application does not exist: " + applicationHandle, e);
      }
    }
    return result;
  }
  
  /**
   * Get the tree icon for an application, falling back to its large icon and then its small icon.
   * 
   * @param na
   * @return tree icon details
   */
  public static String getTreeIconForApplication(NavigationApplication na)
  {
    String result = null;
    if (StringUtil.notEmpty(na.getTreeIcon()))
      result = na.getTreeIcon();
    else if (StringUtil.notEmpty(na.getLargeIcon()))
      result = na.getLargeIcon();
    else if (StringUtil.notEmpty(na.getSmallIcon()))
      result = na.getSmallIcon();

    // Empty values and absolute paths or URLs go through the default resolver; a bare name like
    // "x.gif" is treated as a titlebar icon name.
    if (StringUtil.isEmpty(result) || result.startsWith("/") || result.startsWith("http://") || result.startsWith("https://"))
      result = Resolver.getDefaultResolver().resolve(result);
    else
      result = ImageUrlUtil.getTitlebarIcon(result);
    
    return result;
  }

  /**
   * Get the icon url to use for a link item
   * 
   * @param link
   * @return link icon url
   */
  public static String getTreeIconForLink(Link link)
  {
    String result = null;
    try {
      Link.ReferredToType type = link.getReferredToType();
      // will use this to reduce some duplicate code below
      String application = null;
      // Each known link type maps to an application whose icon is looked up further down. TOOL
      // links resolve their own icon here, and other types give null.
      if (type == Link.ReferredToType.BLOG_JOURNAL)
      {
        application = CourseNavigationApplicationType.BLOGS.getApplicationString();
      }
      else if (type == Link.ReferredToType.COLLAB_SESSION)
      {
        application = CourseNavigationApplicationType.COLLAB.getApplicationString();
      }
      else if (type == Link.ReferredToType.CONTENT)
      {
        application = CourseNavigationApplicationType.CONTENT_AREA.getApplicationString();
      }
      else if (type == Link.ReferredToType.FORUM)
      {
        application = CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString();
      }
      else if (type == Link.ReferredToType.GROUP)
      {
        application = CourseNavigationApplicationType.GROUPS.getApplicationString();
      }
      else if (type == Link.ReferredToType.STAFF_INFO)
      {
        application = CourseNavigationApplicationType.STAFF_INFO.getApplicationString();
      }
      else if (type == Link.ReferredToType.TOOL)
      {
        // The link.getReferredToId() is the NavigationItem id which we can get the NavigationItemControl from	
        NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId());
        NavigationItemControl nic = NavigationItemControl.createInstance(ni);
        String navIcon = getTreeIconForNavigationItem(nic);
        if (StringUtil.notEmpty(navIcon))
        {
          result = navIcon;
        }
      }
      
      // The application icon is used only when no tool icon was found.
      if( StringUtil.isEmpty(result) && StringUtil.notEmpty(application))
        result = getTreeIconForApplication(application);
    } 
    catch (Exception e) {
      // Any failure leaves result null, so the caller falls back to its default icon.
      LogServiceFactory.getInstance().logWarning("Problem getting icon for Link - using default", e);
    }

    return result;
  }

  /**
   * Checks whether a tool associated with the content is available.
   * 
   * @param course
   * @param user
   * @param cm
   * @param contentItem
   * @param isGuest
   * @param isObserver
   * @return true if the associated tool is available.
   */
  public static boolean isAssociatedToolAvailable(Course course, User user, CourseMembership cm, Content contentItem,
      boolean isGuest, boolean isObserver)
  {
    // Worked out up front because it is also the answer for links that point at neither a forum
    // nor a tool.
    boolean notAvailForGuestOrObserver = ((isGuest && !contentItem.getAllowGuests()) || (isObserver && !contentItem.getAllowObservers()));
    // if the content is not a link then we can just show it if it isn't
    // guest/observer restricted
    if (contentItem.getRenderType() != Content.RenderType.LINK) {
      return !notAvailForGuestOrObserver;
    }

    // it's a link so get the tool associated with the link and then make sure
    // it is available in the course
    try
    {
      LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
      Link link = null;
      try {
        // Tries a direct link first; if none exists, goes through the forum link to reach the link
        // the forum itself refers to.
        link = linkLoader.loadByReferrerIdAndType(contentItem.getId(), Link.ReferrerType.CONTENT);
      } catch (KeyNotFoundException knfe) {
        // if we didn't get a link to a Tool then it is might be a link to a
        // Forum
        // so load the link to the Forum and use its ID to get the forum link
        // which
        // should be the Discussion Board
        link = linkLoader.loadForumLinkByReferrerIdAndType(contentItem.getId(), Link.ReferrerType.CONTENT);
        link = linkLoader.loadByReferrerIdAndType(link.getReferredToId(), Link.ReferrerType.CONTENT);
      }

      Link.ReferredToType type = link.getReferredToType();

      NavigationItemControl nic = null;
      if (type == Link.ReferredToType.FORUM)
      {

        nic = NavigationItemControl.createInstance(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString());
        // Forum links are judged by the course Discussion Board tool. Guest or observer
        // restrictions on the content item are not applied on this path.
        return isNavigationItemAvailableInCourse(nic, user, course, cm, (Boolean) null, false);

      } else if (type == Link.ReferredToType.TOOL)
      {
        NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId());
        nic = NavigationItemControl.createInstance(ni);

        return isNavigationItemAvailableInCourse(nic, user, course, cm, (Boolean) null, false);

      }
    }
    catch (Exception e)
    {
      // Any load failure, including a missing forum link, hides the item.
      LogServiceFactory.getInstance().logError("Error loading associated tool for content link.", e);

      return false;
    }

    return !notAvailForGuestOrObserver;
  }

  /**
   * @param contentItem
   * @return true if the associated tool is available in the current context.
   */
  public static boolean isAssociatedToolAvailable(Content contentItem)
  {
    // Reads course, membership and user from the current request context; outside a course context
    // these may be null.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership cm = ctx.getCourseMembership();
    Course course = ctx.getCourse();

    User user = ctx.getUser();
    boolean isGuest = GuestUtil.isGuestInCourseAccessContext();
    boolean isObserver = ObserverUtil.isCurrentContextUserObserver();

    return isAssociatedToolAvailable(course, user, cm, contentItem, isGuest, isObserver);
  }
}
