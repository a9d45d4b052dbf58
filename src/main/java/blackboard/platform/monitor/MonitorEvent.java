package blackboard.platform.monitor;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.BbSession;
import blackboard.util.ExceptionUtil;

import java.util.EventObject;

/**
 * Base class of the events fired by a {@link Monitor}. It records when, on which thread and in
 * which user session the event was created.
 *
 * @param <M> the type of monitor that fires the event.
 */
@PublicAPI
public class MonitorEvent<M extends Monitor<?>> extends EventObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Both values are taken when the event is built, on the building thread, not when listeners
   * receive it.
   */
  private final long _timestamp = System.currentTimeMillis();
  private final long _threadId = Thread.currentThread().getId();
  /**
   * A session id and key of -1 and null user fields mean no session was found, or reading it
   * failed.
   */
  private int _sessionId = -1;
  private long _sessionKey = -1L;
  /**
   * The user id is transient, so it reads null after deserialization. The user name is kept.
   */
  private transient Id _userId;
  private String _userName;

  public MonitorEvent(M monitor)
  {
    super(monitor);
    try
    {
      // Only a context already set on the thread is read: getting one would make (and log) a
      // default context, and that log message fires another event.
      ContextManager cxMgr = ContextManagerFactory.getInstance();
      Context ctx = cxMgr.isContextSet() ? cxMgr.getContext() : null;
      BbSession session = (null == ctx) ? null : ctx.getSession();
      if (null != session)
      {
        _sessionId = session.getBbSessionId();
        _sessionKey = session.getBbSessionKey();
        _userId = session.getUserId();
        _userName = session.getUserName();
      }
    }
    catch (Throwable t)
    {
      // events are also fired where no context is set (start-up, background threads)
      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  @SuppressWarnings("unchecked")
  public M getMonitor()
  {
    // The source is always the M passed to the constructor, so the cast holds. EventObject's
    // source is transient, so this returns null after deserialization.
    return (M) getSource();
  }

  /**
   * @return the time the event was created, in milliseconds.
   */
  public long getTimestamp()
  {
    return _timestamp;
  }

  public long getThreadId()
  {
    return _threadId;
  }

  public int getSessionId()
  {
    return _sessionId;
  }

  public long getSessionKey()
  {
    return _sessionKey;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public String getUserName()
  {
    return _userName;
  }
}
