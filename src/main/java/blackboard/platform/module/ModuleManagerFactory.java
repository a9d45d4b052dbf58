package blackboard.platform.module;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.module.impl.ModuleManagerImpl;

/**
 * <p>
 * Description: <b>ModuleManagerFactory</b> manages the singleton that provides access to the module
 * manager interface.
 * </p>
 */
public class ModuleManagerFactory
{

  /**
   * Built once when the class loads; the proxy applies the transaction handling that the annotated
   * methods declare.
   */
  private static final ModuleManager _manager = TransactionInterfaceFactory.getInstance(ModuleManager.class,
                                                  new ModuleManagerImpl());

  /**
   * Returns the ModuleManager instance.
   *
   * @return the ModuleManager instance
   */
  public static ModuleManager getInstance()
  {
    return _manager;
  }

}
