package blackboard.platform.context.impl;

import blackboard.base.InitializationException;
import blackboard.data.IBbObject;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.security.SystemRole;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.user.UserImpersonationManager;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Provides an implementation of the Context interface.
 */
public class ContextImpl implements Context
{
  public static final String       COURSE_PARAM_NAME     = "course_id";
  public static final String       GROUP_PARAM_NAME      = "group_id";
  public static final String       CONTENT_PARAM_NAME    = "content_id";
  public static final String       FORM_OBJ              = "form_obj";
  public static final String       FORM_KEY_PARAM_NAME   = "form_key";
  public static final String       CCW_MODULE_ID         = "ccw_module_id";
  public static final String       FORM_ID_PARAM_NAME    = "form_id";
  public static final String       FORM_TYPE_PARAM_NAME  = "form_type";
  public static final String       FORM_TYPE_LABEL       = "form_type_label";
  public static final String       DEPLOYMENT_PARAM_NAME = "deploymentId";
  public static final String       NAV_ITEM              = "nav_item";
  public static final String       MODE                  = "mode";
  public static final String       URL_STRING            = "request.url.string";
  public static final String       BROWSER_LOCALE        = "browser.session.locale";                     // session
  // locale
  public static final String       TAB_ID                = "tab_id";
  public static final String       TAB_TAB_GROUP_ID      = "tab_tab_group_id";

  public static final String       REQUEST_ID_HEADER     = "X-Blackboard-RequestId";

  private static final String      STR_COURSE_REQUEST    = "/courses/1/";
  private static final String      SECURITY_CONTEXTS     = "securityContexts";

  /**
   * this flag is set when the session has been loaded from the request (or set explicitly).
   */
  private boolean                  _sessionAlreadyLoadedFromRequest = false;

  // a count of how much the context has been referenced.
  private int                      _refCount;

  // flag to indicate if session data is loaded or not.
  private boolean                  _sessionAlreadyLoaded            = false;

  // flag if keys have been resolved or not.
  private boolean                  _resolvedKeys                    = false;

  // flag to determine if the course membership has been loaded for this context.
  // this is used to prevent constantly loading the course membership for a user and a course
  // that does not have a membership for the current user in the DB.
  private boolean                  _courseMembershipLoaded          = false;

  // flag to determine if the group membership has been loaded
  private boolean                  _groupMembershipLoaded           = false;

  private OverrideType             _contextOverride;

  // user info
  private Id                       _userId                          = Id.UNSET_ID;
  private User                     _user;
  private boolean                  _loadingUser;

  // course info
  private Id                       _courseId                        = Id.UNSET_ID;
  private Course                   _course;
  private CourseMembership         _courseMembership;

  // group info, a group is used with a course to further segregate the user.
  private Id                       _groupId                         = Id.UNSET_ID;
  private Group                    _group;
  private GroupMembership          _groupMembership;

  // IP Address for the current user
  private String                   _ipAddress                       = "";

  // content info
  private Id                       _contentId                       = Id.UNSET_ID;
  private Content                  _content;

  // virual host info
  private VirtualHost              _virtualHost;
  private VirtualInstallation      _virtualInstallation;

  // string host info
  private String                   _strHostName;

  private BbSession                _session;

  // Hash map to track resolved key values and anything else.
  private final Map<String, Object>      _hMap             = new HashMap<String, Object>();

  // the request pointer is needed to lookup most of the request information in this object.
  private HttpServletRequest       _request;

  // chached entitlements
  private EntitlementList          _entitlements;

  private IBbObject                _contextTarget;

  // the locale override
  private String                   _locale;
  private boolean                  _localeSet       = false;
  
  // the request id
  private String _requestId = null;
  
  // track temporary files
  private Set<File> _tempFileSet;

  /**
   * Constructor.
   *
   * @param req
   *          ServletRequest used to load up the context.
   */
  public ContextImpl(HttpServletRequest req)
  {
    this();
    _strHostName = req.getServerName();
    _request = req;
  }

  private ContextImpl()
  {
    _strHostName = null;
    _request = null;
  }

  /**
   * Constructor
   *
   * @param virtualHost
   *          virtual host for the context
   */
  public ContextImpl(VirtualHost virtualHost)
  {
    this();
    _virtualHost = virtualHost;
  }

  /**
   * Constructor
   *
   * @param virtualInstallation
   *          virtual install for the context
   */
  public ContextImpl(VirtualInstallation virtualInstallation)
  {
    this();
    _virtualInstallation = virtualInstallation;
  }

  /**
   * Constructor
   *
   * @param virtualHost
   *          virtual host for the context
   * @param virtualInstallation
   *          virtual install for the context
   */
  public ContextImpl(VirtualHost virtualHost, VirtualInstallation virtualInstallation)
  {
    this();
    _virtualHost = virtualHost;
    _virtualInstallation = virtualInstallation;
  }

  /**
   * @return request object for this context if there is one
   */
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  /**
   * Resolve the keys for this context
   */
  void resolveKeys()
  {
    loadContentId(_request);
    loadCourseId(_request);
    loadGroupId(_request);
    loadRequestInformation(_request);
    loadIPAddress(_request);
    loadTarget(_request);
    loadContextOverride(_request);
    loadContextHandlers(_request);
    loadRequestId(_request);

    // Set only after every loader has run; hasResolvedKeysFromRequest also requires the same
    // request object.
    _resolvedKeys = true;
  }

  /**
   * Sets whether keys need to be resolved again
   */
  public void setNeedToResolveKeysAgain()
  {
    _resolvedKeys = false;
  }

  private void loadIPAddress(HttpServletRequest request)
  {
    _ipAddress = request.getRemoteAddr();
  }

  /**
   * Determines whether the keys have already been resolved from this request
   *
   * @param req
   *          ServletRequest
   * @return true if the keys have already been resolved from this request
   */
  public boolean hasResolvedKeysFromRequest(HttpServletRequest req)
  {
    return _resolvedKeys && null != req && req.equals(_request);
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (null == getGroupId() ? 0 : getGroupId().hashCode());
    result = prime * result + (null == getUserId() ? 0 : getUserId().hashCode());
    result = prime * result + (null == getCourseId() ? 0 : getCourseId().hashCode());
    result = prime * result + (null == getContentId() ? 0 : getContentId().hashCode());
    result = prime * result + (null == getVirtualHostKey() ? 0 : getVirtualHostKey().hashCode());
    result = prime * result + (null == getVirtualInstallationBbUid() ? 0 : getVirtualInstallationBbUid().hashCode());
    // The attribute map is part of the hash, so changing an attribute changes the hash; a context
    // used as a map key must not be changed while stored.
    result = prime * result + (null == getAttributes() ? 0 : getAttributes().hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ContextImpl)
    {
      return isEqual((ContextImpl) o);
    }
    return false;
  }

  private boolean isEqual(ContextImpl cmp)
  {
    // The virtual host key and installation uid are compared with equals, and an installation
    // lookup that throws is treated as an empty uid on both sides.
    return checkIdEquality(getGroupId(), cmp.getGroupId()) && checkIdEquality(getUserId(), cmp.getUserId())
        && checkIdEquality(getCourseId(), cmp.getCourseId()) && checkIdEquality(getContentId(), cmp.getContentId())
        && getVirtualHostKey().equals(cmp.getVirtualHostKey())
        && getVirtualInstallationBbUid().equals(cmp.getVirtualInstallationBbUid())
        && getAttributes().equals(cmp.getAttributes());
  }

  /**
   * this merges the context passed in with this context.
   *
   * This will not change the container information that may have been passed in and set on this context.
   *
   * @param target
   */
  void merge(Context target)
  {
      // need to reset the entitlements to pick up any changes
      // while we were in the portal request.
      resetEntitlements();

      // if the original context does not have a request, but the parent context does,
      // then laod up the request pointer and other info from there.
      // NOTE: when a context that does not contain a request is merge with this context,
      // nothing will be retained on the request keys panel.
      if (_request == null && target.getRequest() != null)
      {
        _requestId = target.getRequestId();
        _request = target.getRequest();

        if ( _request != null )
        {
          _strHostName = _request.getServerName();

          _ipAddress = _request.getRemoteAddr();
        }
      }

      // Ids from the target replace ours only when set and different; an unset target id never
      // clears an existing one (see isChangedId).
      Id userId = target.getUserId();
      if ( isChangedId( userId , _userId ) )
      {
        setUserId(userId);
        // change in user require membership to change also
        _groupMembership = null;
        _groupMembershipLoaded = false;
      }

      Id courseId = target.getCourseId();
      if ( isChangedId( courseId , _courseId) )
      {
        setCourseId(courseId);
        // change in course require membership to change also
        _groupMembership = null;
        _groupMembershipLoaded = false;
      }

      Id groupId = target.getGroupId();
      if ( isChangedId( groupId , _groupId ) )
      {
        setGroupId(groupId);
      }

      Id contentId = target.getContentId();
      if ( isChangedId( contentId , _contentId ) )
      {
        _contentId = contentId;
        _content = null;
      }

      try
      {
        VirtualHost vHost = target.getVirtualHost();
        if (null != vHost && !vHost.equals(_virtualHost))
        {
          _virtualHost = vHost;
        }

        VirtualInstallation vi = target.getVirtualInstallation();
        if (null != vi && !vi.equals(_virtualInstallation))
        {
          _virtualInstallation = vi;
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("", e);
      }

    // Target attributes overwrite ours for the same key, then any cached key entries are dropped,
    // including ones brought in from the target.
    _hMap.putAll(target.getAttributes());

    // remove any keys cached with the child request
    Iterator<Map.Entry<String,Object>> i = _hMap.entrySet().iterator();
    while (i.hasNext())
    {
      if (i.next().getKey().startsWith("bbContextCachedKeys:"))
      {
        i.remove();
      }
    }
  }

  /**
   * Gets a combined list of all security contexts from the context handler extension.
   *
   * @return a list of all security contexts from context handler extensions.
   */
  @SuppressWarnings("unchecked")
  public List<SecurityContext> getSecurityContexts()
  {
    // Handler security contexts are combined once and cached as an attribute; a handler returning
    // null adds nothing.
    List<SecurityContext> contexts = (List<SecurityContext>)getAttribute(SECURITY_CONTEXTS);
    if ( null == contexts )
    {
      contexts = new ArrayList<SecurityContext>();
      for (ContextHandler handler : getSafeExtensionList())
      {
        List<SecurityContext> handlerContexts = handler.getSecurityContexts(this);
        if ( null != handlerContexts )
        {
          contexts.addAll(handlerContexts);
        }
      }

      setAttribute(SECURITY_CONTEXTS, contexts);
    }

    return contexts;
  }

  /**
   * Gets the unique request id
   * The request id is a unique id that may be used to track blackboard requests across clusters
   * It may be null, for example if the request does not originate from the web-server
   *
   * @return the request id, or null if there is none.
   */
  public String getRequestId()
  {
    return _requestId;
  }
  
  /**
   * Sets the request ID for the context
   * @param requestId The request ID
   */
  public void setRequestId(String requestId)
  {
    _requestId = requestId;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Group Id: ").append(PersistUtil.getSafeIdString(_groupId));
    sb.append(", User Id: ").append(PersistUtil.getSafeIdString(_userId));
    sb.append(", Course Id: ").append(PersistUtil.getSafeIdString(_courseId));
    sb.append(", Content Id: ").append(PersistUtil.getSafeIdString(_contentId));
    sb.append(", Virtual Host Key: ").append(getVirtualHostKey());
    sb.append(", Virtual Host Installation BbUid: ").append(getVirtualInstallationBbUid());
    return sb.toString();
  }

  /**
   * Two ids are equal only if both are null, both are the UNSET_ID instance, or both are set and
   * equal; UNSET_ID is compared by reference.
   */
  private boolean checkIdEquality(Id orig, Id current)
  {
    if (null != orig && null != current)
    {
      if (orig == Id.UNSET_ID && current == Id.UNSET_ID)
      {
        return true;
      }
      else if (orig != Id.UNSET_ID && current != Id.UNSET_ID)
      {
        return orig.equals(current);
      }

      return false;
    }
    else if (null == orig && null == current)
    {
      return true;
    }

    return false;
  }

  ContextImpl(Id virtualHostId, Id courseId, Id userId, Id groupId, Id contentId)
  {
    this();
    _userId = userId;
    _groupId = groupId;
    _courseId = courseId;
    _contentId = contentId;
    VirtualInstallationManager vm = VirtualInstallationManagerFactory.getInstance();
    _virtualHost = vm.getVirtualHostById(virtualHostId);
    _virtualInstallation = vm.getVirtualInstallationById(_virtualHost.getVirtualInstallationId());

  }

  /**
   * Resolve session data stored on the request and statues cached thru the application.
   *
   */
  private void resolveSessionData()
  {
    // Loading is skipped only once a session was resolved from a request, or when there is no
    // request to try; a context that resolved without a request and later gains one in merge tries
    // again.
    if (_sessionAlreadyLoaded && (_sessionAlreadyLoadedFromRequest || null == _request))
    {
      // the session has already been loaded, and
      // it has either been loaded from an http request
      // or the local context is unable to load based on other known keys.
      return;
    }

    // mark that the session data has already been loaded for this object.
    _sessionAlreadyLoaded = true;

    // attempt to resolve the session from the request object
    _session = null;

    if (null != _request)
    {
      // Set before the lookup so that a null session from the manager is still treated as final
      // for this request.
      _sessionAlreadyLoadedFromRequest = true;
      BbSessionManagerService mgr = BbSessionManagerServiceFactory.getInstance();
      _session = mgr.getSession(_request);
    }
  }

  private BbPersistenceManager getDbPersistenceManager() throws InitializationException
  {
    return BbPersistenceManager.getInstance(getVirtualInstallation());
  }

  /*
   * Gets the courseId from the request uri, i.e. the path segment that follows "/courses/1/".
   */
  static String getStringCourseId(String requestUri)
  {
    // Search for the "/courses/1/" pattern
    int nIndex = requestUri.indexOf(STR_COURSE_REQUEST);

    // Parse thru the next back slash
    if (nIndex != -1)
    {
      int nStartIdx = nIndex + STR_COURSE_REQUEST.length();
      int nEndIdx = requestUri.indexOf("/", nStartIdx);
      if (nEndIdx == -1)
      {
        return null;
      }
      return requestUri.substring(nStartIdx, nEndIdx);
    }

    return null;
  }

  private void loadCourseId(HttpServletRequest req)
  {
    // first try to get value from request param
    _courseId = Id.UNSET_ID;
    String coursePkStr = UrlUtil.getRequestParameter(req, COURSE_PARAM_NAME);
    if (StringUtil.notEmpty(coursePkStr))
    {
      try
      {
        // A parameter that is not a valid primary key leaves the course unset without logging.
        if (PersistUtil.isValidPkId(coursePkStr))
        {
          _courseId = getDbPersistenceManager().generateId(Course.DATA_TYPE, coursePkStr);
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error generating id from course context string: " + coursePkStr, e);
      }
    }
    else
    {
      // Attempt to get the course id from the request uri
      String courseIdStr = getStringCourseId(req.getRequestURI());
      if (StringUtil.notEmpty(courseIdStr))
      {
        try
        {
          // The course loaded here is cached, so hasCourseContext does not load it again.
          _course = CourseDbLoader.Default.getInstance().loadByCourseId(courseIdStr);
          _courseId = _course.getId();
        }
        catch (KeyNotFoundException e)
        {
          LogServiceFactory.getInstance().logInfo("Course not found in DB. courseID: " + courseIdStr, e);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logInfo("Error loading course from db. courseID: " + courseIdStr, e);
        }
      }
    }
  }

  private void loadGroupId(HttpServletRequest req)
  {
    // Each id is reset to UNSET_ID first, so a failed lookup never keeps a value from an earlier
    // resolution.
    _groupId = Id.UNSET_ID;

    String groupPkStr = UrlUtil.getRequestParameter(req, GROUP_PARAM_NAME);

    if (StringUtil.notEmpty(groupPkStr))
    {
      try
      {
        _groupId = getDbPersistenceManager().generateId(Group.DATA_TYPE, groupPkStr);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error generating id from group context string: " + groupPkStr, e);
      }
    }

  }

  private void loadContentId(HttpServletRequest req)
  {
    _contentId = Id.UNSET_ID;

    String contentPkStr = UrlUtil.getRequestParameter(req, CONTENT_PARAM_NAME);

    if (StringUtil.notEmpty(contentPkStr))
    {
      try
      {
        _contentId = getDbPersistenceManager().generateId(Content.DATA_TYPE, contentPkStr);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error generating id from content context string: " + contentPkStr, e);
      }
    }

  }

  private void loadRequestInformation(HttpServletRequest req)
  {
    // first just set the request url.
    setAttribute(URL_STRING, req.getRequestURL().toString());

    // if the guest locale is set in a cookie, set it here
    String locale = RequestUtil.getCookie(req, "guest.session.locale");
    if ( StringUtil.notEmpty(locale) )
    {
      setAttribute("guest.session.locale", locale);
    }

    // if the request has a locale add it in
    Locale localeObj = req.getLocale();
    if (null != localeObj)
    {
      // The country falls back to the upper-cased language, e.g. a locale of "fr" with no country
      // becomes "fr_FR", and "en" with "US" becomes "en_US".
      StringBuilder sb = new StringBuilder();

      sb.append(localeObj.getLanguage());

      sb.append("_");
      if (localeObj.getCountry().length() > 0)
      {
        sb.append(localeObj.getCountry());
      }
      else
      {
        sb.append(localeObj.getLanguage().toUpperCase());
      }

      setAttribute(BROWSER_LOCALE, sb.toString());
    }
  }

  private void loadTarget(HttpServletRequest req)
  {
    String targetId = req.getParameter("user_id");
    if (StringUtil.notEmpty(targetId))
    {
      try
      {
        // A value that is a valid primary key is loaded as a user id; anything else is looked up
        // as a user name.
        if (PersistUtil.isValidPkId(targetId))
        {
          Id id = Id.generateId(User.DATA_TYPE, targetId);
          _contextTarget = UserDbLoader.Default.getInstance().loadById(id);
        }
        else
        {
          _contextTarget = UserDbLoader.Default.getInstance().loadByUserName(targetId);
        }
      }
      catch (Exception e)
      {
        // there is no need to log
      }
    }
  }

  private void loadContextOverride(HttpServletRequest req)
  {
    String override = req.getParameter("context_override");
    if (StringUtil.notEmpty(override))
    {
      try
      {
        // The parameter must match an OverrideType constant name exactly; an unknown value leaves
        // any earlier override in place.
        _contextOverride = OverrideType.valueOf(override);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Context Override request parameter is not valid");
      }
    }
  }

  private Collection<ContextHandler> getSafeExtensionList()
  {
    // An empty list is returned when the registry lookup fails, so callers can always iterate.
    Collection<ContextHandler> contextHandlers = Collections.emptyList();

    try
    {
      contextHandlers = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.contextHandler");
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Context handler extensions not found", exc);
    }

    return contextHandlers;
  }

  private void loadContextHandlers(HttpServletRequest req)
  {
    try
    {
      BbPersistenceManager bpm = getDbPersistenceManager();
      for(ContextHandler c : getSafeExtensionList())
      {
        try
        {
          // A failing handler is logged and skipped so the remaining handlers still add their
          // entries; a handler may overwrite keys set by an earlier one.
          List<ContextEntry> contextEntries = c.resolveKeys(req, bpm);

          if(null != contextEntries)
          {
            for(ContextEntry contextEntry : contextEntries)
            {
              _hMap.put(contextEntry.getString(), contextEntry.getObject());
            }
          }
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Failure while resolving keys", e);
        }
      }
    }
    catch (InitializationException e)
    {
      LogServiceFactory.getInstance().logInfo("Error loading database persistence manager.", e);
    }
  }

  private void loadRequestId(HttpServletRequest req)
  {
    String requestId = req.getHeader(REQUEST_ID_HEADER);
    // An empty header leaves any request id already set, such as one copied in merge.
    if (!StringUtil.isEmpty(requestId))
    {
      _requestId = requestId;
    }
  }

  /**
   * Increment and fetch the curent reference reference count
   *
   * @return the curent reference count, after the increment
   */
  protected int incRefCount()
  {
    return ++_refCount;
  }

  /**
   * Decrement and fetch the curent reference reference count
   *
   * @return the curent reference count, after the decrement
   */
  protected int decRefCount()
  {
    return --_refCount;
  }

  /**
   * Fetch the curent reference reference count
   *
   * @return the curent reference count
   */
  protected int getRefCount()
  {
    return _refCount;
  }

  /**
   * Determine if there is content context for this request.
   *
   * @return true if there is content context for this request.
   */
  public boolean hasContentContext()
  {
    return (null != _contentId && _contentId.isSet());
  }

  /**
   * Determine if there is system context for this request.
   *
   * @return true if there is system context for this request.
   */
  public boolean hasSystemContext()
  {
    return (null != _strHostName || null != _virtualHost);
  }

  /**
   * Determine if there is request context for this request.
   *
   * @return true if there is request context for this request.
   */
  public boolean hasRequestContext()
  {
    return _hMap.containsKey(URL_STRING);
  }

  /**
   * Determine if there is user context for this request.
   *
   * @return true if there is user context for this request.
   */
  public boolean hasUserContext()
  {
    Id userId = getUserId();
    return Id.isValid(userId);
  }

  /**
   * Determine if there is course context for this request.
   *
   * @return true if there is course context for this request.
   */
  public boolean hasCourseContext()
  {
    // A course that cannot be loaded clears _courseId, so later calls return false without going
    // to the database again.
    if (Id.isValid(_courseId))
    {
      if (null != _course)
      {
        return true;
      }

      try
      {
        _course = CourseDbLoader.Default.getInstance().loadById(_courseId);
        return true;
      }
      catch (KeyNotFoundException e)
      {
        String msg = "Course not found in DB. courseID: " + PersistUtil.getSafeIdString(_courseId);
        _courseId = Id.UNSET_ID;
        LogServiceFactory.getInstance().logInfo(msg, e);
        return false;
      }
      catch (PersistenceException e)
      {
        String msg = "Error loading course from db. courseID: " + PersistUtil.getSafeIdString(_courseId);
        _courseId = Id.UNSET_ID;
        LogServiceFactory.getInstance().logInfo(msg, e);
        return false;
      }
    }

    return false;
  }

  /**
   * Determine if there is group context for this request.
   *
   * @return true if there is group context for this request.
   */
  public boolean hasGroupContext()
  {
    return Id.isValid(_groupId);
  }

  /**
   * Gets the course id specified in the context, or Id.UNSET_ID if there is no course context.
   *
   * @return Course Id for context.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * Sets the course id for the context. It is always best to set the course object instead of the course id. This is
   * because a course object may be cached.
   *
   * @param courseId
   */
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
    _course = null;
    resetCourseMembership();

    // need to reset entitlements cache.
    resetEntitlements();

    if ( Id.isValid(courseId) )
    {
      // An impersonation mapping for the new course replaces the current user, which in turn
      // resets the course membership and entitlements again.
      Id newUserId = UserImpersonationManager.Factory.getInstance().getUserIdForCourse(courseId);
      if ( Id.isValid(newUserId) && !newUserId.equals(_userId) )
      {
        setUserId(newUserId);
      }
    }
  }

  /**
   * Gets the course information for the context.
   *
   * @return Course for context.
   */
  public Course getCourse()
  {
    hasCourseContext();
    return _course;
  }

  /**
   * Sets the course at context.
   *
   * @param course
   *          The course to set.
   */
  public void setCourse(Course course)
  {
    // Setting this to null will clear out the context information for the user and course.
    if (null != course)
    {
      setCourseId(course.getId());
    }
    else
    {
      setCourseId(Id.UNSET_ID);
    }

    // Assigned after setCourseId, which clears _course, so the passed object is kept as the cache.
    _course = course;
  }

  /**
   * Returns the course membership
   */
  public CourseMembership getCourseMembership()
  {
    // The loaded flag is only set after a successful load, so a failure is retried on the next
    // call, while a load that finds no membership is remembered.
    if (!_courseMembershipLoaded && hasCourseContext() && hasUserContext())
    {
      try
      {
        CourseMembershipDbLoader loader = (CourseMembershipDbLoader) getDbPersistenceManager().getLoader("CourseMembershipDbLoader");

        _courseMembership = loader.loadByCourseAndUserId(getCourseId(), getUserId(), null, false, true);
        _courseMembershipLoaded = true;
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading course membership", e);
      }
    }
    return _courseMembership;
  }

  private void resetCourseMembership()
  {
    _courseMembership = null;
    _courseMembershipLoaded = false;
  }

  /**
   * @return the current request url if there is one.
   */
  public String getRequestUrl()
  {
    return (String) getAttribute(URL_STRING);
  }

  /**
   * @param key
   * @return the value of the specified key on the current request, or null if there is none.
   */
  public String getRequestParameter(String key)
  {
    // Request context exists when the URL attribute is set; this assumes _request is then
    // non-null, which holds when the attribute came from loadRequestInformation.
    if (!hasRequestContext())
    {
      return null;
    }

    return _request.getParameter(key);
  }

  /**
   * @param key
   * @return the value of the specified key on the current request, or null if there is none.
   */
  public Object getRequestAttribute(String key)
  {
    if (!hasRequestContext())
    {
      return null;
    }

    return _request.getAttribute(key);
  }

  /**
   * Gets the host name.
   *
   * @return The hostName
   */
  public String getHostName()
  {
    return _strHostName;
  }

  /**
   * @return the guest sessions locale.
   */
  public String getGuestSessionLocale()
  {
    return (String) getAttribute("guest.session.locale");
  }

  /**
   * @return the locale that the browser is using.
   */
  public String getBrowserLocale()
  {
    return (String) getAttribute(BROWSER_LOCALE);
  }

  /**
   * Return IP address for this user
   *
   * @return String _ipAddress
   */
  public String getIPAddress()
  {
    return _ipAddress;
  }

  /**
   * Get group id
   *
   * @return group id
   */
  public Id getGroupId()
  {
    return _groupId;
  }

  /**
   * Sets the group id for the context. It is always best to set the group object instead of the group id. This is
   * because a group object may be cached.
   *
   * @param groupId
   */
  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
    _group = null;
    _groupMembership = null;
    _groupMembershipLoaded = false;
  }

  /**
   * Sets the group for this context
   *
   * @param group group to set
   */
  public void setGroup(Group group)
  {
    // A null group throws here, unlike setCourse and setUser, which accept null.
    _group = group;
    _groupId = group.getId();
    _groupMembership = null;
    _groupMembershipLoaded = false;
  }

  /**
   * Gets the group information for the context.
   *
   * @return Group for context.
   */
  public Group getGroup()
  {
    if (null == _group && hasGroupContext())
    {
      try
      {
        _group = GroupDAO.get().loadById(_groupId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading group", e);
      }
    }
    return _group;
  }

  /**
   * @return the group membership for this context
   */
  public GroupMembership getGroupMembership()
  {
    if (!_groupMembershipLoaded && hasGroupContext() && hasUserContext())
    {
      try
      {
        GroupMembershipDbLoader loader = GroupMembershipDbLoader.Default.getInstance();

        _groupMembership = loader.loadByGroupAndUserId(getGroupId(), getUserId());
        _groupMembershipLoaded = true;
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading group membership", e);
      }
    }

    return _groupMembership;
  }

  /**
   * Gets the user info for this context
   *
   * @return The id of user associated with this context or Id.UNSET_ID.
   */
  public Id getUserId()
  {
    // Resolution order: cached user object, then the user mapped to the course by impersonation,
    // then the session user; anything still invalid is normalised to UNSET_ID.
    if ( !Id.isValid(_userId) )
    {
      if ( null != _user )
      {
        _userId = _user.getId();
      }

      if ( !Id.isValid(_userId) )
      {
        if ( this.hasCourseContext() )
        {
          // This can load the course from the database, and if the course is missing it clears the
          // course id as a side effect.
          _userId = UserImpersonationManager.Factory.getInstance().getUserIdForCourse(this.getCourseId());
        }

        if ( !Id.isValid(_userId) )
        {
          BbSession session = this.getSession();
          if (null != session)
          {
            _userId = session.getUserId();
          }
        }
      }
    }

    if ( !Id.isValid(_userId) )
    {
      _userId = Id.UNSET_ID;
    }

    return _userId;
  }

  /**
   * Sets the user id for the context
   *
   * @param userId The user id to set
   */
  public void setUserId(Id userId)
  {
    _userId = userId;
    _user = null;

    // need to reset the course membership to pick up the new user.
    resetCourseMembership();

    resetEntitlements();
  }

  /**
   * gets the user for this context
   *
   * @return user
   */
  public User getUser()
  {
    if (null == _user && hasUserContext())
    {
      User user = null;

      try
      {
        BbSessionImpl session = (BbSessionImpl) getSession();
        if (null != session)
        {
          user = session.getCachedUser();
        }
      }
      catch (Exception e)
      {
        // Session may have become invalid, which won't break anything. Just pretend that session wasn't found
        // we'll use the _userId to load the user from db if possible.
        LogServiceFactory.getInstance().logDebug("session invalid", e);
      }

      // The session's cached user is only used if it is the same user as this context; otherwise
      // the user is loaded from the database by id.
      if (null != user && user.getId().equals(_userId))
      {
        _user = user;
      }
      else if (!_loadingUser)
      {
        // A failing load builds its message in the context's locale, which asks for this user
        // again: while the user is loading, the context has none.
        _loadingUser = true;
        try
        {
            UserDbLoader loader = (UserDbLoader) getDbPersistenceManager().getLoader("UserDbLoader");
          _user = loader.loadById(getUserId());
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logInfo("Error loading user", e);
        }
        finally
        {
          _loadingUser = false;
        }
      }
    }

    return _user;
  }

  /**
   * Sets the user for the context
   *
   * @param user
   */
  public void setUser(User user)
  {
    // Setting this to null will clear out the context information for the user.
    if (null != user)
    {
      setUserId(user.getId());
    }
    else
    {
      setUserId(Id.UNSET_ID);
    }

    // Assigned after setUserId, which clears _user, so the passed object is kept as the cache.
    _user = user;
  }

  public User getSessionUser()
  {
    User user = null;
    BbSession session = getSession();
    if (session != null && session instanceof BbSessionImpl)
    {
      user = ((BbSessionImpl) session).getCachedUser();
      if (user != null)
      {
        return user;
      }
    }
    return getUser();

  }

  /**
   * Gets the content id of the context.
   *
   * @return content id
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * Gets the content for the context
   *
   * @return The content
   */
  public Content getContent()
  {
    return getContent(false);
  }

  /**
   * Determines if the content has a user availability exception and if not already load the content object, for the
   * context, and return it. else return null.
   *
   * @return The content, if the content has a user availability exception otherwise null.
   */
  public Content getAvailableContent() // NO_UCD
  {
    return getContent(true);
  }

  /**
   * This method returns the content if there is no user availability exception, else returns null.
   *
   * @param isAvailableOnly
   *          Set to true if you would like to only retrieve the Content if the user or the user's enrollment has
   *          availability
   * @return The content for this context
   */
  private Content getContent(boolean isAvailableOnly)
  {
    // The cached content is reused whichever form was asked for, so an available-only call returns
    // content loaded by an earlier unrestricted call and the reverse.
    if (null == _content && hasContentContext())
    {
      try
      {
        if (isAvailableOnly)
        {
          _content = ContentDbLoader.Default.getInstance().loadByIdAndAvailability(getContentId());
        }
        else
        {
          ContentDbLoader loader = (ContentDbLoader) getDbPersistenceManager().getLoader("ContentDbLoader");
          _content = loader.loadById(getContentId());
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading content", e);
      }
    }
    return _content;
  }

  /**
   * Set the content for the context
   *
   * @param content The content to set
   */
  public void setContent(Content content)
  {
    _content = content;

    if ( null != content )
    {
      _contentId = content.getId();
    }
    else
    {
      _contentId = Id.UNSET_ID;
    }
  }

  private String getVirtualInstallationBbUid()
  {
    try
    {
      return getVirtualInstallation().getBbUid();
    }
    catch (VirtualSystemException vse)
    {
      // just return a 0 length string for debug output
      return "";
    }
  }

  private String getVirtualHostKey()
  {
    // The request host name takes priority over the virtual host; with neither the key is an empty
    // string.
    if ( !hasSystemContext() )
    {
      return "";
    }

    if ( null != _strHostName )
    {
      return _strHostName;
    }

    if ( null != _virtualHost )
    {
      return _virtualHost.getHostname();
    }

    return "";
  }

  /**
   * @return virtual installation for current context
   * @throws VirtualSystemException
   */
  public VirtualInstallation getVirtualInstallation() throws VirtualSystemException
  {
    // Installation and host are only looked up lazily when system context exists; otherwise null
    // is returned.
    if ( null == _virtualInstallation && this.hasSystemContext() )
    {
      VirtualInstallationManager vm = VirtualInstallationManagerFactory.getInstance();

      _virtualInstallation = vm.getVirtualInstallation(getVirtualHostKey());
    }

    return _virtualInstallation;
  }

  /**
   * @return virtual host for current context
   * @throws VirtualSystemException
   */
  public VirtualHost getVirtualHost() throws VirtualSystemException
  {
    if ( null == _virtualHost && this.hasSystemContext() )
    {
      VirtualInstallationManager vm = VirtualInstallationManagerFactory.getInstance();

      _virtualHost = vm.getVirtualHost(getVirtualHostKey());
    }

    return _virtualHost;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.Context#getSession()
   */
  public BbSession getSession()
  {
    resolveSessionData();
    return _session;
  }

  /**
   * An explicit session is treated as resolved from a request, so resolveSessionData never
   * replaces it.
   */
  public void setSession(BbSession session)
  {
    _sessionAlreadyLoaded = true;
    _sessionAlreadyLoadedFromRequest = true;

    _session = session;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.Context#getHttpSession()
   */
  public HttpSession getHttpSession()
  {
    if (null != _request)
    {
      return _request.getSession();
    }
    return null;
  }

  /**
   * @return full entitlements for the current context
   */
  public Entitlements getEntitlements()
  {
    // Rebuilt when the cache is null or empty, so a context whose lookups produced no entitlements
    // rebuilds the list on every call.
    if (null == _entitlements || _entitlements.size() == 0)
    {
      // loop over entitlements for the course membership
      _entitlements = new EntitlementList();

      // course membership entitlements
      CourseMembership membership = getCourseMembership();
      // Course and group role entitlements are only added when a membership exists and is
      // available; group entitlements need a course membership first.
      if (null != membership && membership.getIsAvailable())
      {
        for (Entitlement entitlement : membership.getRole().getEntitlements())
        {
          _entitlements.add(entitlement);
        }

        // group entitlements override course membership entitlements
        GroupMembership groupMembership = getGroupMembership();
        if (null != groupMembership)
        {
          try
          {
            for (Entitlement gEntitlement : groupMembership.getRole().getEntitlements())
            {
              _entitlements.add(gEntitlement);
            }
          }
          catch (KeyNotFoundException e)
          {
            LogServiceFactory.getInstance().logError("Error loading group membership role", e);
          }
        }
      }

      try
      {
        DomainManager dm = DomainManagerFactory.getInstance();

        List<DomainAdmin> admins = dm.getUserDomainAdmins(getUserId());

        // There should be only one Course.CourseMainData with course id
        // SystemCourses, but use CourseManager to be extra safe.
        if ( hasCourseContext() && CourseManagerExFactory.getInstance().isSystemCourse(getCourse()) )
        {
          // Course doesn't exist, so short circuit to admin panel requirement.
          setContextOverride(OverrideType.ADMIN_PANEL);
        }

        // Course roles take precedence over the target user, which takes precedence over the
        // context user; only the last branch adds domain admin system roles directly.
        if (null != getCourse() && OverrideType.ADMIN_PANEL != getContextOverride())
        {
          List<SystemRole> roles = dm.getEffectiveRoles(admins, getCourse());

          for (SystemRole role : roles)
          {
            _entitlements.addAll(role.getEntitlements());
          }
        }
        else if ( null != _contextTarget )
        {
          List<SystemRole> roles = dm.getEffectiveRoles(admins, _contextTarget);

          for (SystemRole role : roles)
          {
            _entitlements.addAll(role.getEntitlements());
          }
        }
        else
        {
          if (null != getUser())
          {
            List<SystemRole> roles = dm.getEffectiveRoles(admins, getUser());

            for (SystemRole role : roles)
            {
              _entitlements.addAll(role.getEntitlements());
            }
          }

          // If user is a platform admin in the control panel, or on welcome page, or is platform admin of cornerstone
          // context.
          for ( DomainAdmin da : admins)
          {
            _entitlements.addAll(da.getSystemRole().getEntitlements());
          }
        }
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Could not load entitlements", e);
      }

      // Handler grants are added before any handler restriction is applied, so a restriction from
      // one handler also filters grants added by another.
      Collection<ContextHandler> contextHandlers = getSafeExtensionList();

      // Build a list of combined entitlements
      for (ContextHandler c : contextHandlers)
      {
        _entitlements.addAll(c.getEffectiveEntitlements(this));
      }

      // Filter by intersection
      for (ContextHandler c : contextHandlers)
      {
        Entitlements restrict = c.getRestrictedEntitlements(this);

        if (null != restrict)
        {
          // Each handler that returns a restriction narrows the list to the entries it allows;
          // with two restricting handlers only entries both allow survive, e.g. {a,b,c} narrowed
          // by {a,b} then by {b,c} leaves {b}.
          EntitlementList intersection = new EntitlementList();

          for (Entitlement ent : _entitlements)
          {
            if (restrict.has(ent))
            {
              intersection.add(ent);
            }
          }

          // This should create a new list rather than modifying entitlements,
          // since entitlements could have changed since iteration began.
          _entitlements = intersection;
        }
      }

    }
    return _entitlements;
  }

  /**
   * Reset the cached entitlement for this context. This will be called if something causes the cached entitlements to
   * be out of date.
   */
  public void resetEntitlements()
  {
    _entitlements = null;

  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.Context#setAttribute(java.lang.String,
   * java.lang.Object)
   */
  public void setAttribute(String name, Object value)
  {
    _hMap.put(name, value);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.Context#getAttribute(java.lang.String)
   */
  public Object getAttribute(String name)
  {
    // This name is answered from the current request's HTTP session rather than the attribute map.
    if ("request.http_session".equals(name))
    {
        return getHttpSession();
    }
    return _hMap.get(name);
  }

  /**
   * Get all attributes
   *
   * @return Map of attribute name,value pairs
   */
  public Map<String, Object> getAttributes()
  {
    return _hMap;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.Context#removeAttribute(java.lang.String)
   */
  public Object removeAttribute(String name)
  {
    return _hMap.remove(name);
  }

  /**
   * A null id is read as UNSET_ID; an unset new id always counts as unchanged, e.g. (UNSET_ID, 5)
   * is false, (5, UNSET_ID) is true, (5, 5) is false.
   */
  public static boolean isChangedId(Id newId, Id oldId)
  {
    Id comp1 = ( null == newId ? Id.UNSET_ID : newId);
    Id comp2 = ( null == oldId ? Id.UNSET_ID : oldId);

    // If comp1 is UNSET_ID, then don't override the existing attribute, return false (unchanged)
    if ( !comp1.isSet() )
    {
      return false;
    }

    // Otherwise, return whetherthere is any change
    return !comp1.equals(comp2);
  }

  public void setContextOverride(OverrideType override)
  {
    _contextOverride = override;
  }

  public OverrideType getContextOverride()
  {
    return _contextOverride;
  }

  /**
   * Gets the object that is used as target for the viewing option. This should only exist if there is a query string
   * argument stating that a target will be used. This will be null if there is no target.
   *
   * @return The target object or null if there is none.
   */
  public IBbObject getContextTarget()
  {
      return _contextTarget;
  }

  @SuppressWarnings("unchecked")
  public List<NavigationItem> getNavigationBridgeList()
  {
    return (List<NavigationItem>) getAttribute("nav_bridge_list");
  }

  public WorkContextInfo getWorkContext()
  {
    return (WorkContextInfo) getAttribute("work_context");
  }

  public Id getTabId()
  {
    return (Id) getAttribute(TAB_ID);
  }

  public Id getTabTabGroupId()
  {
    return (Id) getAttribute(TAB_TAB_GROUP_ID);
  }

  /**
   * Getter for the cached user selected locale.
   *
   * @return the locale string for this request.
   */
  public String getLocale()
  {
    // Only a non-null user marks the locale as set, so a context without a user retries on each
    // call.
    if (!_localeSet)
    {
        User user = getUser();
        if (null != user)
        {
            _locale = user.getLocale();
            _localeSet = true;
        }
    }
    return _locale;
  }

  /**
   * Flush the cached locale.
   */
  public void flushCachedLocale()
  {
    _locale = null;
    _localeSet = false;
  }

  /**
   * Obtains AuditContainer instance
   * @return AuditContainer instance populated with data from the current context
   */
  public AuditContainer getAuditContainer()
  {
    return new AuditContainerImpl(this);
  }
  
  /**
   * Registers a temporary file in the context
   * @param temp
   */
  public void registerTemporaryFile(File temp)
  {
    if (_tempFileSet == null)
    {
      _tempFileSet = new HashSet<File>();
    }
    
    _tempFileSet.add(temp);
  }
  
  /**
   * Purges registered temporary files that are still in existence
   */
  public void purgeTemporaryFiles()
  {
    // Files stay in the set after deletion; a file that no longer exists is skipped and a failed
    // delete is only logged at debug level.
    if (_tempFileSet == null)
    {
      return;
    }
    Iterator<File> i = _tempFileSet.iterator();
    while(i.hasNext())
    {
      File e = i.next();
      if (e.exists())
      {
        if (!e.delete())
        {
          LogServiceFactory.getInstance().logDebug("Failed to delete file : " + e.getAbsolutePath());
        }
      }
    }
  }
}
