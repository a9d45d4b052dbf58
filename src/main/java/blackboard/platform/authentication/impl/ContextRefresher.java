/*
 * Re-syncs the current context with the request that context already holds. A single shared
 * instance is obtained through Factory.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

import javax.servlet.http.HttpServletRequest;

public class ContextRefresher
{
  public void refreshContext()
  {
    ContextManager ctxMgr = ContextManagerFactory.getInstance();
    // refresh the context from the current request, if there is one
    HttpServletRequest request = ctxMgr.getContext().getRequest();
    // Without an attached request the call does nothing.
    if(request != null)
      ctxMgr.refreshContext(request);
  }
  
  public static final IFactory<ContextRefresher> Factory = SingletonFactory.getFactory(ContextRefresher.class);
}
