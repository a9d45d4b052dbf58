/*
 * Wraps a service object in a dynamic proxy whose invoke runs each call through the web service
 * machinery. For building block callers, marked by a non-empty service name, it saves the thread's
 * existing WebserviceContext, sets a new one for a local https call, validates and logs, invokes
 * the target, and in finally drops the cached session and restores the earlier context. Tool
 * callers, which carry a plugin id, also get tool entitlements and run the target inside
 * AccessController.doPrivileged. Failures become WSFW-coded runtime exceptions unless they are
 * already a WebserviceException.
 */
package blackboard.platform.ws;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.platform.security.AccessException;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This is a proxy to wrap building block web service calls, performing standard actions
 * that web service calls require.
 *
 * <p>
 * At this time, the features invoked by this class are:
 * <ul>
 * <li>Create WebserviceContext for the current thread and set it back at the end.
 * <li>Log the arguments, response and possible failure exception
 * <li>Validate the call
 * </ul>
 */
@PublicAPI
public final class WebServiceWrapper implements InvocationHandler
    {
    private final Object _obj;
    /**
     * A non-empty name marks the caller as a building block and turns on context setup.
     */
    private final String _webservice;
    /**
     * Non-null only for wrappers made by newInstanceForBuildingBlockForTool; it selects the
     * privileged tool path.
     */
    private final Id _pluginId;

    /**
     * Create a new instance.
     *
     * @return an object delegating web service calls to the invoked object
     */
    public static Object newInstance(Object obj)
        {
        // With no service name or plugin id, the proxy only logs and validates around each call.
        // It implements only the interfaces declared directly by obj's class, not those of its
        // superclasses.
        return Proxy.newProxyInstance(obj.getClass().getClassLoader(),
                obj.getClass().getInterfaces(),
                new WebServiceWrapper(obj));
        }

    /**
     * @return an object delegating web service calls to the invoked object
     */
    public static <T> T newInstanceForBuildingBlock(T obj, final String webserviceName)
        {
        return createWrapper(obj, webserviceName, null);
        }

    /**
     * @return an object delegating web service calls to the invoked object
     */
    public static <T> T newInstanceForBuildingBlockForTool(T obj, final String webserviceName)
        {
        // Needs a current building block on the thread, otherwise it throws instead of creating a
        // wrapper.
        PlugIn currentPlugIn = PlugInUtilEx.getCurrentPlugIn();
        if (null == currentPlugIn)
            {
            throw new RuntimeException("Could not locate current Building Block context");
            }
        return createWrapper(obj, webserviceName, currentPlugIn.getId());
        }

    /**
     * @return an object delegating web service calls to the invoked object
     */
    @SuppressWarnings("unchecked")
    private static <T> T createWrapper(T obj, final String webserviceName, final Id pluginId)
        {
        T t = (T) Proxy.newProxyInstance(obj.getClass().getClassLoader(), obj.getClass().getInterfaces(),
                new WebServiceWrapper(obj, webserviceName, pluginId));
        return t;
        }

    private WebServiceWrapper(final Object obj)
        {
        this(obj, null, null);
        }

    private WebServiceWrapper(final Object obj, final String webserviceName, final Id pluginId)
        {
        _obj = obj;
        _webservice = webserviceName;
        _pluginId = pluginId;
        }

    @Override
    public Object invoke(final Object proxy, final Method m, final Object[] args)
        throws Throwable
        {
        Object result = null;
        Throwable failureException = null;
        WebserviceContext originalContext = null;
        try
            {
            boolean isPluginCaller = (StringUtil.notEmpty(_webservice));
            boolean isPluginToolContext = _pluginId != null;
            if (isPluginCaller)
                {
                originalContext = WebserviceContext.getRawFromThread();
                // Records the call as coming from the loopback address over https; a false result
                // stops the call with WSFW003.
                final boolean canContinue = AxisHelpers.saveContext(_webservice, m.getName(), "127.0.0.1", "https", null);
                if (!canContinue)
                    {
                    AxisHelpers.throwWSException("WSFW003", "Invalid local webservice access to " + _webservice + '.' + m.getName());
                    }
                WebserviceContext.setSessionFromInteractiveContext(isPluginToolContext);
                if (isPluginToolContext)
                    {
                    WebserviceContext.saveUseToolEntitlements(true);
                    WebserviceContext currentContext = WebserviceContext.getRawFromThread();
                    currentContext.setPluginId(_pluginId);
                    }
                }

            AxisHelpers.logAndValidateMethodCallBefore(m, args, isPluginCaller);

            // The non-tool path calls the target directly and keeps the result for the after-call
            // log.
            if (!isPluginToolContext)
                {
                result = m.invoke(_obj, args);
                }
            else
                {
                try
                    {
                    final PrivilegedInvoker invoker = new PrivilegedInvoker(m, args);
                    return AccessController.doPrivileged(invoker);
                    }
                catch (RuntimeException e)
                    {
                    // PrivilegedInvoker wraps every failure in a RuntimeException, so the cause is
                    // rethrown here and the outer catch unwraps it further. For example, a target
                    // throwing IllegalStateException arrives there as an InvocationTargetException
                    // and leaves as a WSFW000 RuntimeException.
                    if (e.getCause() != null)
                        {
                        throw e.getCause();
                        }
                    throw e;
                    }
                }
            return result;
            }
        catch (Throwable e)
            {
            // Mapping example: a target throwing AccessException("denied") surfaces as
            // RuntimeException "[WSFW004]denied"; a WebserviceException passes through unchanged;
            // anything else gets the WSFW000 prefix. failureException is kept for the after-call
            // log.
            ExceptionUtil.checkForThreadDeath(e);
            failureException = e;
            if (e instanceof InvocationTargetException)
                {
                failureException = ((InvocationTargetException) e).getTargetException();
                }
            if (failureException instanceof AccessException)
                {
                throw new RuntimeException("[WSFW004]" + failureException.getMessage(), failureException);
                }
            if (failureException instanceof WebserviceException)
                {
                throw failureException;
                }
            throw new RuntimeException("[WSFW000]" + failureException.getMessage(), failureException);
            }
        finally
            {
            AxisHelpers.logAfterMethodCall(m, args, result, failureException);
            // Cleanup runs only when a service name is set: it removes the current session from
            // the cache, clears the thread, and then puts back the context found before the call,
            // if there was one.
            if (_webservice != null)
                {
                WebserviceContext.removeCachedSession(WebserviceContext.getCurrentSession().getUniqueId());
                WebserviceContext.clearThread();
                if (null != originalContext)
                    {
                    WebserviceContext.setRawOnThread(originalContext);
                    }
                }
            }
        }

    /**
     * An inner class, so run can reach the enclosing wrapper's _obj. Because PrivilegedAction.run
     * cannot throw checked exceptions, any failure, including the InvocationTargetException from
     * Method.invoke, is wrapped in a RuntimeException.
     */
    private class PrivilegedInvoker implements PrivilegedAction<Object>
        {
        private final Method _method;
        private final Object[] _args;

        public PrivilegedInvoker(final Method method, final Object[] args)
            {
            _method = method;
            _args = args;
            }

        @Override
        public Object run()
            {
            try
                {
                return _method.invoke(_obj, _args);
                }
            catch (Throwable e)
                {
                ExceptionUtil.checkForThreadDeath(e);
                throw new RuntimeException(e);
                }
            }
        }
    }
