/*
 * Builds one ProxyToolManagerImpl when the class loads, wrapped by TransactionInterfaceFactory,
 * and returns that same wrapped instance to every caller; the private constructor blocks
 * instantiation.
 */
package blackboard.platform.proxytool;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.proxytool.impl.ProxyToolManagerImpl;

/**
 * Holds the single ProxyToolManager.
 */
public class ProxyToolManagerFactory
{
  private static final ProxyToolManager INSTANCE = TransactionInterfaceFactory.getInstance(
      ProxyToolManager.class, new ProxyToolManagerImpl());

  private ProxyToolManagerFactory()
  {
  }

  public static ProxyToolManager getInstance()
  {
    return INSTANCE;
  }
}
