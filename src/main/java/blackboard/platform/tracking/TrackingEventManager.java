package blackboard.platform.tracking;

import blackboard.base.InitializationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.AuditLog;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.RequestUtil;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * This service is responsible for writing tracking events out to the logs as well
 * as possibly writing them out to the database.
 */
public class TrackingEventManager
  implements CorePlatformService, SingletonService
{
  /**
   * Configuration keys read in serviceInit; logging defaults to off and database queuing defaults
   * to on.
   */
  static final String LOGGING_CFG_KEY = "blackboard.service.trackingmanager.param.logging-enabled";
  static final String DATABASE_CFG_KEY = "blackboard.service.trackingmanager.param.database-enabled";
  /**
   * Used only when the request URI exceeds TRACKING_DATA_MAX_SIZE; see postWebTrackingEvent.
   */
  private static final int TRACKING_DATA_PREFIX_SIZE = 50; // Number of chars to include from start of URI when truncating
  private static final int TRACKING_DATA_MAX_SIZE = 255; // Maximum length of tracking Data field
  /**
   * One queue per virtual installation, keyed by its bbuid. The no-arg constructor supplies a
   * Hashtable, so single put and get calls are synchronized.
   */
  private final Map<String, ViEventQueue> _viQueueTable;
  boolean _databaseEnabled = true;
  private ContextManager _ctxMgr;
  private VirtualInstallationManager _viMgr;
  private boolean _loggingEnabled = false;

  public TrackingEventManager()
  {
    this(new Hashtable<String, ViEventQueue>());
  }

  public void serviceInit(ConfigurationService svc)
    throws BbServiceException, InitializationException
  {
    serviceInit(svc,
                ContextManagerFactory.getInstance(),
                VirtualInstallationManagerFactory.getInstance());
  }

  public Class<?> getServiceInterface()
  {
    return getClass();
  }

  public void serviceShutdown()
  {

  }

  /**
   * Creates an empty queue for every virtual installation known at startup. Events for a bbuid
   * with no queue here are not queued: the lookup in postTrackingEvent returns null, and the
   * failure is caught and reported as false.
   */
  public void serviceStartup()
  {
    List<VirtualInstallation> viList = _viMgr.getAllVirtualInstallations();

    for (int i = 0; i < viList.size(); i++)
    {
      VirtualInstallation vi = viList.get(i);
      ViEventQueue vq = new ViEventQueue(vi.getBbUid());

      _viQueueTable.put(vq._bbuid, vq);
    }
  }

  /**
   * @param navItem internal handle of the tool nav item
   * @param nic     The tool-specific label for the nav item where the event
   *                originates.  This can be null, in which case the request
   *                URI is used as the event data.
   * @param ctx     Context object representing state when the event occurred.
   * @param pageContext JSP page context object for URL
   * @param type the event type
   * @return True for successful posting of tracking event, false otherwise.
   */
  public boolean postWebTrackingEvent(String navItem,
                                      NavigationItemControl nic,
                                      Context ctx,
                                      PageContext pageContext,
                                      TrackingEvent.Type type)
  {
    // Target the request associated with this JSP page context.
    // We'll need this request to gather info the tracking event.
    ServletRequest servletRequest = (null != pageContext? pageContext.getRequest() : null);
    // Only an HTTP request carries the forum parameters and the request URI used below; any other
    // request type is treated like no request.
    HttpServletRequest request = (null != servletRequest && servletRequest instanceof HttpServletRequest)?
            (HttpServletRequest)servletRequest : null;

    // Create the tracking event.
    TrackingEvent te = new TrackingEvent();
    te.setType(type);
    te.setUserId(ctx.getUserId());
    te.setCourseId(ctx.getCourseId());
    te.setContentId(ctx.getContentId());
    te.setGroupId(ctx.getGroupId());

    // Take the discussion board forum id, if any, from the servlet request.
    // The forum id may arrive as "forum_id" or as "discussionboard_Id"; check both.
    if (null != request)
    {
      Id forumId = RequestUtil.getIdParameter(request, Forum.DATA_TYPE, "forum_id");
      // "forum_id" takes precedence; "discussionboard_Id" is consulted only when the first is
      // absent. The forum id may still be set to null.
      if (null == forumId)
      {
        forumId = RequestUtil.getIdParameter(request, Forum.DATA_TYPE, "discussionboard_Id");
      }
      te.setForumId(forumId);
    }

    te.setInternalHandle(navItem);

    // Add a bit of extra data if available.
    if (null != nic)
    {
      te.setData(nic.getLabel());
    }
    else if (null != request)
    {
      String data = request.getRequestURI();
      int len = data.length();
      if (len > TRACKING_DATA_MAX_SIZE) // Truncate?
      {        
        // Keep the first 50 chars of the request URI and its tail,
        // joined by an ellipsis, so the result fits the maximum size.
        String ellipses = "...";
        String prefix = data.substring(0, TRACKING_DATA_PREFIX_SIZE);
        String postfix = data.substring(len - TRACKING_DATA_MAX_SIZE + TRACKING_DATA_PREFIX_SIZE + ellipses.length(), len);
        data = prefix + ellipses + postfix;
      }
      te.setData(data);
    }

    // Write out to the log...
    return postTrackingEvent(te);
  }


  public boolean postTrackingEvent(TrackingEvent te)
  {
    return postTrackingEvent(te, true);
  }

  /**
   * Returns false for a null event or any failure, and true once listeners have run. With
   * logToActivityAccumulator false, the event skips the log and the database queue but still
   * reaches the extension listeners.
   */
  public boolean postTrackingEvent(TrackingEvent te, boolean logToActivityAccumulator)
  {
    try
    {
      // Check arg...
      te = Preconditions.checkNotNull(te);
    }
    catch (NullPointerException npe)
    {
      getLogService().logError("Failed to log tracking data since null event was passed in.", npe);
      return false;
    }
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
      ViEventQueue vq = _viQueueTable.get(vi.getBbUid());

      // Check session info if necessary
      if (te.getSessionId() < 1L && null != ctx.getSession())
      {
        te.setSessionId(ctx.getSession().getBbSessionKey());
      }

      // Check the timestamp
      if (null == te.getTimestamp())
      {
        te.setTimestamp(Calendar.getInstance());
      }

      // Only log and queue the event for the activity accumulator when requested
      if (logToActivityAccumulator)
      {
        if (_loggingEnabled)
        {
          logTrackingEvent(te);
        }

        // vq._enabled is set by TrackingManagerTask from the system registry, so events queue only
        // after that task has run at least once with tracking enabled.
        if (_databaseEnabled && vq._enabled)
        {
          vq.add(te);
        }
      }

      Collection<TrackingEventListener> eventListeners = ExtensionRegistryFactory
          .getInstance().getExtensions("blackboard.platform.trackingEventListener");

      for(TrackingEventListener listener : eventListeners)
      {
        listener.handleEvent(te);
      }

      // Called after every listener has seen the event, so listeners can still read transient
      // fields.
      te.clearTransient();


      return true;
    }
    catch (Throwable e)
    {
      // ThreadDeath is passed on rather than being swallowed by the catch-all.
      ExceptionUtil.checkForThreadDeath(e);

      // Log the failure.
      getLogService().logFatal("Failed to log tracking data.", e);
    }

    return false;
  }

  void logTrackingEvent(TrackingEvent event)
  {
    Log log = getLog();
    if (null == log)
    {
      getLogService().logFatal(
          "No tracking log is available. Tracking data is not being written.");
    }
    else
    {
      AuditLog.audit(log).timestamp(event.getTimestamp()).value("type",
          event.getType()).value("status", event.getStatus()).value("handle",
          event.getInternalHandle()).value("session_id",
          Long.valueOf(event.getSessionId())).value("user_id",
          event.getUserId()).value("course_id", event.getCourseId()).value(
          "content_id", event.getContentId()).value("group_id",
          event.getGroupId()).value("forum_id", event.getForumId()).value(
          "data", event.getData()).flush();
    }
  }

  /**
   * Package-visible overload that takes its collaborators as arguments; the public serviceInit
   * passes in the factory singletons.
   */
  void serviceInit(ConfigurationService svc,
                   ContextManager ctxMgr,
                   VirtualInstallationManager viMgr)
  {
    _ctxMgr = ctxMgr;
    _viMgr = viMgr;

    _loggingEnabled = Boolean.parseBoolean(
        svc.getBbProperty(LOGGING_CFG_KEY, "false"));

    _databaseEnabled = Boolean.parseBoolean(
       svc.getBbProperty(DATABASE_CFG_KEY, "true"));
  }

  TrackingEventManager(Map<String, ViEventQueue> viQueueTable)
  {
    _viQueueTable = viQueueTable;
  }

  LogService getLogService()
  {
    return LogServiceFactory.getInstance();
  }

  Log getLog()
  {
    return getLogService().getConfiguredLog("tracking");
  }

  VirtualInstallation getVirtualInstallationByBbuid(String bbuid)
  {
    return _viMgr.getVirtualInstallationByBbuid(bbuid);
  }

  Iterator<ViEventQueue> getViEventQueue()
  {
    return _viQueueTable.values().iterator();
  }

  /**
   * Per-installation buffer of events awaiting a database write. add and clearQueue share the same
   * lock, so an event lands either in the swapped-out list or in the new one, never lost between
   * them.
   */
  static class ViEventQueue
  {
    private final String _bbuid;
    private List<TrackingEvent> _queue = new ArrayList<TrackingEvent>();
    private boolean _enabled;

    ViEventQueue(String bbuid)
    {
      _bbuid = bbuid;
    }

    synchronized void add(TrackingEvent te)
    {
      _queue.add(te);
    }

    void setEnabled(boolean enabled)
    {
      _enabled = enabled;
    }

    String getBbUid()
    {
      return _bbuid;
    }

    /**
     * Hands the current list to the caller and starts a fresh one, so the caller can drain it
     * outside the lock.
     */
    synchronized List<TrackingEvent> clearQueue()
    {
      List<TrackingEvent> tempQueue = _queue;

      _queue = new ArrayList<TrackingEvent>();

      return tempQueue;
    }
  }
}
