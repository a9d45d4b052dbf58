package blackboard.platform.workctx.util;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;
import blackboard.util.resolver.ResolverComponent;

/**
 * Intended to be used as an entitlement resolver component
 * 
 * It resolves the work context entitlement. The work context given to the constructor is used first; if none is found, the
 * context attribute "caliper.entitlement_work_context" is checked. The loaded work context, if any, is passed to
 * getEntitlementContext to produce the resolved entitlement.
 * 
 *
 */
public abstract class WorkContextEntitlementResolver implements ResolverComponent
{

  /**
   * The single key this component answers to.
   */
  private static final String[] KEYS = new String[] { "workContextEntitlement" };

  private final Id _contextId;
  private boolean _workContextAware = false;

  public WorkContextEntitlementResolver(Id workContextId)
  {
    // Defaults to loading the id as a work context id, not an owner id.
    this(workContextId, false);
  }

  public WorkContextEntitlementResolver(Id contextId, boolean workContextAware)
  {
    _contextId = contextId;
    _workContextAware = workContextAware;
  }

  @Override
  public String[] getKeys()
  {
    return KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // Any other method resolves to null.
    if("context".equalsIgnoreCase(method))
    {
      WorkContextInfo info = null;
      Id id = (Id) ContextManagerFactory.getInstance().getContext().getAttribute("caliper.entitlement_work_context");
      // The constructor's id wins. The context attribute is tried only if that id is invalid or
      // loads nothing, and it is always loaded by primary id. getEntitlementContext is still
      // called when info is null.
      if(Id.isValid(_contextId) || Id.isValid(id))
      {
        if(Id.isValid(_contextId))
          info = loadWorkContextInfo(_contextId, _workContextAware);
        if(Id.isValid(id) && info == null)
          info = loadWorkContextInfo(id, false);
      }
      return getEntitlementContext(info);
    }
    return null;
  }

  private WorkContextInfo loadWorkContextInfo(Id id, boolean ctxAware)
  {
    try
    {
      WorkContextInfoDbLoader l = WorkContextInfoDbLoader.Default.getInstance();
      // ctxAware loads by owner id; otherwise by the work context's own id.
      return ctxAware ? l.loadByOwnerId(id) : l.loadById(id);
    }
    catch(Exception err)
    {
      // Any load failure is logged at debug level and treated as having no work context.
      LogServiceFactory.getInstance().logDebug(err.getMessage(), err);
      return null;
    }
  }

  protected abstract String getEntitlementContext(WorkContextInfo info);

}
