package blackboard.platform.context.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.NavigationResolver;
import blackboard.util.resolver.RequestParamterResolver;
import blackboard.util.resolver.Resolver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This context handler puts the navigation items named by the request's nav_bridge
 * parameters in the context under the key nav_bridge_list.
 *
 * It also attaches the NavigationResolver and the request parameter resolvers to the
 * context.
 */
public class NavigationContextHandler implements ContextHandler
{
  public List<ContextEntry> resolveKeys(HttpServletRequest request, final BbPersistenceManager bpm)
  {
    List<ContextEntry> entries = new LinkedList<ContextEntry>();
    // load the navigation bridges named in the request
    entries.add(new ContextEntry("nav_bridge_list", loadNavigationBridges(request)));
    // attach the NavigationResolver to the context
    Resolver.attachResolverToContext(new NavigationResolver(request));
    // attach the request parameter resolvers
    Resolver.attachResolverToContext(new RequestParamterResolver(request, false));
    // Both variants of the parameter resolver are attached, one with the flag false and one with
    // it true.
    Resolver.attachResolverToContext(new RequestParamterResolver(request, true));
    return entries;
  }
  
  /**
   * Loads one item per nav_bridge value, in request order; duplicates are loaded twice. Any
   * failure, including one bad handle, discards all bridges and yields an empty list, so callers
   * never get a partial list.
   */
  private List<NavigationItem> loadNavigationBridges(final HttpServletRequest request)
  {
    try
    {
      List<NavigationItem> bridges = new LinkedList<NavigationItem>();
      NavigationItemDbLoader l = NavigationItemDbLoader.Default.getInstance();
      String params[] = request.getParameterValues("nav_bridge");
      if(params != null)
      {
        for(String item : params)
        {
          bridges.add(l.loadByInternalHandle(item));
        }
      }
      return bridges;
    }
    catch(Exception err)
    {
      LogServiceFactory.getInstance().logError(err.getMessage(), err);
      return new LinkedList<NavigationItem>();
    }
  }
  
  /**
   * Navigation context grants no entitlements or security contexts.
   */
  public Entitlements getEffectiveEntitlements(Context ctx)
  {
    return EMPTY_ENTITLEMENTS;
  }

  public List<SecurityContext> getSecurityContexts(Context ctx)
  {
    return EMPTY_SECURITY_CONTEXTS;
  }
  
  /** Build a map of parameter name to parameter value for navigation item bridge */
  public static final Map<String, String> getParameterMap(NavigationItem bridge)
  {
    // Bridge parameters are put first and parent parameters second, so a parent value overrides a
    // bridge value of the same name when that name is in the context and the parent value is not
    // empty.
    Map<String, String> paramMap = new HashMap<String, String>();
    try
    {
      // get all of the parameters from the bridge's own href
      String bridgeHref = bridge.getRealHref();
      // Without a '?' the bridge contributes nothing, but the parent is still consulted.
      int index = bridgeHref.indexOf('?');
      if(index != -1)
      {
        bridgeHref = bridgeHref.substring(index + 1);
        // The query string is resolved before parsing, so placeholders become context values; only
        // the first value of a repeated name is kept, e.g. "a=1&a=2" gives a=1.
        String resolved = Resolver.getDefaultResolver().resolve(bridgeHref);
        Map<String, List<String>> parsedParams = UrlUtil.getParameterMapping(resolved);
        for(Map.Entry<String, List<String>> entry : parsedParams.entrySet())
        {
          paramMap.put(entry.getKey(), entry.getValue().get(0));
        }
      }
      // get all of the parameters from the parent href and keep those
      // whose names are present in the context
      NavigationItem parent = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(
        bridge.getFamily());
      // The parent is looked up by the bridge's family as its internal handle.
      String resolved = Resolver.getDefaultResolver().resolve(parent.getHref());
      Map<String, List<String>> parsedParams = UrlUtil.getParameterMapping(resolved);
      Context ctx = ContextManagerFactory.getInstance().getContext();
      for(Map.Entry<String, List<String>> entry : parsedParams.entrySet())
      {
        Object value = ctx.getAttribute(entry.getKey());
        // Parent parameters are kept only when the context has an attribute of that name and the
        // value is not empty.
        if(value != null)
        {
          String paramValue = entry.getValue().get(0);
          if(StringUtil.notEmpty(paramValue))
          {
            paramMap.put(entry.getKey(), paramValue);  
          }
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      // ok to have no parameters
    }
    catch (PersistenceException err)
    {
      // Any other persistence failure is rethrown unchecked, naming the bridge's handle.
      throw new IllegalStateException("Invalid family code for navigation item "
          + bridge.getInternalHandle(), err);
    }
    
    return paramMap;
  }

  public Entitlements getRestrictedEntitlements(Context ctx)
  {
    return EMPTY_RESTRICTED_ENTITLEMENTS;
  }
}
