/*
 * Holds a single WsServiceManagerImpl, created when the class loads, and hands that same object to
 * every caller.
 */
package blackboard.platform.ws;

import blackboard.platform.ws.impl.WsServiceManagerImpl;

public class WsServiceManagerFactory
{
  private static final WsServiceManager INSTANCE = new WsServiceManagerImpl();

  public static WsServiceManager getInstance()
  {
    return INSTANCE;
  }
}
