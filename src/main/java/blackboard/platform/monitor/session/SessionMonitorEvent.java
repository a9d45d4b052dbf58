package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.session.BbSession;

/**
 * Session Monitor Event that contains details about sessions.<br>
 * Details include:
 * <ul>
 * <li>is authenticated</li>
 * <li>login time</li>
 * <li>last access time</li>
 * </ul>
 * 
 */
@PublicAPI
public class SessionMonitorEvent extends MonitorEvent<SessionMonitor> implements SessionInfo
{
  /**
   * Is this a callback for a new session?
   */
  private final boolean _isSessionStart;  

  /**
   * Is session authenticated
   */
  private final boolean _authenticated;  

  /**
   * LastAccessTime
   */
  private final long _lastAccessTime;

  /**
   * Login Time, -1 unless this event is from a session start
   */
  private long _loginTime;

  /**
   * CTOR
   * 
   * @param monitor
   * @param session
   */
  public SessionMonitorEvent(SessionMonitor monitor, BbSession session)
  {
    this(monitor, session, false);
  }

  /**
   * CTOR
   * 
   * @param monitor
   * @param session
   * @param isSessionStart
   */
  public SessionMonitorEvent(SessionMonitor monitor, BbSession session, boolean isSessionStart)
  {
    super(monitor);
    _isSessionStart = isSessionStart;
    // Authentication state and last access are copied from the session at construction, so later
    // changes to the session do not show in this event.
    _authenticated = session.isAuthenticated();
    _lastAccessTime = session.getLastAccessTimeMillis();
    // Only a start event records a login time, and it is the time this event is built, not a time
    // read from the session.
    if (_isSessionStart)
    {
      _loginTime = System.currentTimeMillis();
    }
    else
    {
      // -1 marks an event that is not a session start, so callers must not treat getLoginTime as a
      // real time unless isSessionStart is true.
      _loginTime = -1L;
    }
  }

  /**
   * @see blackboard.platform.monitor.session.SessionInfo#isAuthenticated()
   */
  @Override
  public boolean isAuthenticated()
  {
    return _authenticated;
  }

  /**
   * @see blackboard.platform.monitor.session.SessionInfo#getLoginTime()
   */
  @Override
  public long getLoginTime()
  {
    return _loginTime;
  }

  /**
   * @see blackboard.platform.monitor.session.SessionInfo#getLastAccessTime()
   */
  @Override
  public long getLastAccessTime()
  {
    return _lastAccessTime;
  }
  
  /**
   * Is this event from a session start
   *
   * @return true if creating the session
   */
  public boolean isSessionStart()
  {
    return _isSessionStart;
  }

  /**
   * The id shown is the session key from MonitorEvent, not getSessionId, so the two may differ in
   * form.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{session");
    sb.append(" id=").append(getSessionKey());
    sb.append(" user=").append(getUserName());
    sb.append(" authenticated=").append(isAuthenticated());
    sb.append(" loginTime=").append(getLoginTime());
    sb.append(" lastAccessed=").append(getLastAccessTime());
    sb.append("}");
    return sb.toString();
  }
}
