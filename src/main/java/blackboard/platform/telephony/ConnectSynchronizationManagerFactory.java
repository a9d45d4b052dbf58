/*
 * Hands out one ConnectSynchronizationManagerImpl, created when the class loads and shared by
 * every caller of getInstance.
 */
package blackboard.platform.telephony;

import blackboard.platform.telephony.impl.ConnectSynchronizationManagerImpl;

public class ConnectSynchronizationManagerFactory
{
  private static final ConnectSynchronizationManager INSTANCE = new ConnectSynchronizationManagerImpl();

  public static ConnectSynchronizationManager getInstance()
  {
    return INSTANCE;
  }
}
