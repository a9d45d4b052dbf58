/*
 * Keeps one Context per thread in a ThreadLocal and hands it out on request, building it from IDs,
 * a host name, a virtual host, an installation or an HTTP request. Nested setContext calls on the
 * same thread do not replace the stored context: an equal one only raises its reference count,
 * while a different one is merged into it and also raises the count. Each releaseContext lowers
 * the count and purges the thread's context once it reaches zero, while purgeContext clears it at
 * once. When nothing is set, getContext either throws or attaches the default installation's
 * context, depending on a flag read in serviceInit.
 */
package blackboard.platform.context.impl;

import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;

import javax.servlet.http.HttpServletRequest;

/**
 * The context manager provides a central location where contextual information
 * can be retrieved.
 *
 */
public class ContextManagerServerImpl
  implements ContextManager
{
  /**
   * Property name read in serviceInit; its value decides whether getContext throws when the
   * current thread has no context.
   */
  private static final String FAIL_ON_UNSET_CTX =
    "blackboard.service.contextmanager.param.fail-on-unset-context";

  /**
   * Holds each thread's current context; a value set on one thread is never seen by another, so
   * every thread must set and later release or purge its own.
   */
  private final ThreadLocal<Context> _threadContext;

  private final LogService _log;
  /**
   * Not final because serviceInit and setFailOnUnsetContext can change it after construction; it
   * starts false, so getContext falls back to the default context until configured.
   */
  private boolean _failOnUnsetContext;

  public ContextManagerServerImpl()
  {
    _failOnUnsetContext = false;
    _log = LogServiceFactory.getInstance();
    _threadContext = new ThreadLocal<Context>();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#getServiceInterface()
   */
  public Class<?> getServiceInterface()
  {
    return this.getClass();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#serviceInit(blackboard.platform.config.ConfigurationService)
   */
  public void serviceInit(ConfigurationService config)
  {
    // Boolean.valueOf yields true only for the text "true" in any letter case; a missing property
    // (null) or any other value leaves failing off.
    _failOnUnsetContext = Boolean.valueOf(config.getBbProperty(FAIL_ON_UNSET_CTX));
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#getContext()
   */
  public Context getContext()
    throws UnsetContextException
  {
    Context ctx = getThreadContext();
    if (ctx == null)
    {
      // With failing off, the default context is not just returned but attached to the thread
      // through setContext, so isContextSet turns true and a matching releaseContext is needed.
      if (_failOnUnsetContext)
      {
        throw new UnsetContextException("getContext() called before setContext()");
      }
      else
      {
        _log.logDebug("Returning default context");
        ctx = getDefaultContext();
      }
    }

    return(ctx);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#isContextSet()
   */
  public boolean isContextSet()
  {
    return( getThreadContext() != null );
  }

  private Context getThreadContext()
  {
    return _threadContext.get();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#setContext(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id)
   */
  public Context setContext(Id virtualHostId, Id courseId, Id userId,
                            Id groupId, Id contentId)
    throws RuntimeException
  {
    ContextImpl ctx = new ContextImpl(virtualHostId, courseId, userId, groupId, contentId);
    setContext(ctx);
    // Returns whatever getContext now finds on the thread, which is the earlier context rather
    // than ctx when one was already set, because nested calls merge into the existing one.
    return(getContext());
  }

  /**
   * Sets a context for the given host name on a remote virtual installation.
   */
  public Context setContext(String strHostName)
    throws RuntimeException
  {
    VirtualHost vHost = new VirtualHost();
    vHost.setHostname(strHostName);

    VirtualInstallation vInst = new VirtualInstallation();
    // Only the host name is known here, so the installation is marked remote and nothing is looked
    // up.
    vInst.setIsRemote(true);

    ContextImpl ctx = new ContextImpl(vHost,vInst);
    setContext(ctx);
    return(getContext());
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#setContext(blackboard.platform.vxi.data.VirtualHost)
   */
  public Context setContext(VirtualHost vHost)
    throws RuntimeException
  {
    ContextImpl ctx = new ContextImpl(vHost, null);
    setContext(ctx);
    return(getContext());
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#setContext(blackboard.platform.vxi.data.VirtualInstallation)
   */
  public Context setContext(VirtualInstallation vInst)
    throws RuntimeException
  {
    ContextImpl ctx = new ContextImpl(vInst);
    setContext(ctx);
    return(getContext());
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextManager#setContext(javax.servlet.http.HttpServletRequest)
   */
  public Context setContext(HttpServletRequest req)
    throws RuntimeException
  {
    ContextImpl target = new ContextImpl(req);

    // First context on this thread: it is attached, with its count raised once, before its keys
    // are resolved, so it is already on the thread while resolution runs.
    if (!isSet())
    {
      attach(target);
      target.resolveKeys();
    }
    else
    {
      //A context is already set. Resolve keys only if they were not yet resolved from this request
      ContextImpl threadContext = (ContextImpl)getThreadContext();

      if (!threadContext.hasResolvedKeysFromRequest(req))
      {
        target.resolveKeys();
      }
      // Returns the existing thread context, counted once more, not the new target; target only
      // contributes through the equality check or merge.
      target = setContext(target);
    }
    return(target);
  }

  /**
   *  Sets whether getContext() fails when no context has been set.
   */
  public void setFailOnUnsetContext(boolean value)
  {
    _failOnUnsetContext = value;
  }

  /**
   * If context exists then merge into it and increment its reference count,
   * otherwise attach the given context
   *
   */
  private ContextImpl setContext(ContextImpl current)
  {
    ContextImpl orig = (ContextImpl)getThreadContext();
    if (orig != null)
    {
      // Rethrows a virtual system exception of the existing context as a runtime exception.
      try
      {
        orig.getVirtualHost();
      }
      catch (VirtualSystemException vse)
      {
        throw new RuntimeException(vse);
      }

      // An equal context needs no merge, so only the count goes up; two nested calls with equal
      // contexts leave the count two higher, needing two releaseContext calls before a purge.
      if (orig.equals(current))
      {
        orig.incRefCount();
        return(orig);
      }

      String msg = "Nested context set in ContextManager. Existing context reference count: %s, original context: %s, prospective context: %s";
      _log.logDebug(String.format(msg, orig.getRefCount(), orig.toString(), current.toString()));
      // The existing context absorbs the new one and stays attached; current itself is never
      // stored on the thread in this branch.
      orig.merge(current);
      orig.incRefCount();
      return(orig);
    }
    attach(current);
    return(current);
  }

  /**
   * Reached only when no context is set on the thread; storing and counting together keep the
   * first hold matched by a later releaseContext.
   */
  private void attach(ContextImpl ctx)
  {
    _threadContext.set(ctx);
    ctx.incRefCount();
  }

  private Context getDefaultContext()
  {
    VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
    return(setContext(vi));
  }

  public void releaseContext()
  {
    ContextImpl ctx = (ContextImpl)getThreadContext();
    if (ctx == null)
    {
      return;
    }

    // Example: a context set once and then nested-set once has been raised twice; the first
    // release leaves it attached, the second brings the count to zero and purges it.
    if (ctx.decRefCount() <= 0)
    {
      purgeContext();
    }
  }

  /**
   * Clears the thread's context regardless of its reference count, after purging its temporary
   * files; with nothing set it only stores null again.
   */
  public void purgeContext()
  {
    Context ctx = _threadContext.get();
    if (ctx != null)
    {
      ctx.purgeTemporaryFiles();
      ctx = null;
    };

    _threadContext.set(null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.ContextManager#refreshContext(javax.servlet.http.HttpServletRequest)
   */
  public void refreshContext(HttpServletRequest req)
  {
    // Purging first makes setContext take the not-set branch, so a new context built from req is
    // attached and its keys resolved instead of being merged into the old one.
    purgeContext();
    setContext(req);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.ContextManager#refreshContext(blackboard.persist.Id)
   */
  public void refreshContext(Id workContextId)
  {
    // getContext may throw UnsetContextException, or attach the default context when none is set,
    // in which case the attributes below land on that default context.
    ContextImpl context = (ContextImpl) this.getContext();

    context.setAttribute("work_context", workContextId);
    context.setAttribute("caliper.entitlement_work_context", workContextId);
    // Removes the effective-entitlements attribute so its old value is not read back after the
    // work context changes.
    context.removeAttribute("caliper.effective_entitlements");

    // Re-applies the current user only after the work-context attributes above are updated.
    context.setUser(context.getUser());
  }

  /**
   * Same test as isContextSet; used by setContext(HttpServletRequest) to choose between attaching
   * and merging.
   */
  private boolean isSet()
  {
    return(_threadContext.get() != null);
  }
}
