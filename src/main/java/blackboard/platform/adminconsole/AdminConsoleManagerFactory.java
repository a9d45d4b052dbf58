package blackboard.platform.adminconsole;

import blackboard.platform.adminconsole.impl.AdminConsoleManagerImpl;

/**
 * A factory class for obtaining the {@link blackboard.platform.adminconsole.AdminConsoleManager} object in Blackboard Learn.
 */
public class AdminConsoleManagerFactory
{
  /**
   * The single instance is created eagerly when the class loads, so every caller of getInstance
   * shares the same manager.
   */
  private static final AdminConsoleManager _theInstance = new AdminConsoleManagerImpl();

  /**
   * Retrieves an AdminConsoleManager object.
   *
   * @return AdminConsoleManager object
   */
  public static AdminConsoleManager getInstance()
  {
    return _theInstance;
  }
}
