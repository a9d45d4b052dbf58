/*
 * Hands out shared gradebook managers, each built once when the class loads by passing an
 * interface and an implementation to TransactionInterfaceFactory.getInstance. The gradebook, grade
 * and gradable-item getters all return one of the same two facade instances. The true or false
 * flag given to the facade is the only difference between the secured pair and the pair without
 * security checks, and grading schema managers follow the same pattern. Every getter except the
 * symbol manager one first calls GradeCenterUpdater's checkAndStartUpdate before returning its
 * instance.
 */
package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.AttemptManagerImpl;
import blackboard.platform.gradebook2.impl.GradeCenterUpdater;
import blackboard.platform.gradebook2.impl.GradebookManagerFacade;
import blackboard.platform.gradebook2.impl.GradingSchemaManagerImpl;
import blackboard.platform.gradebook2.impl.GridColorSchemeManagerImpl;

public class GradebookManagerFactory
{
  /**
   * Built with true; getInstance, getGradeManager and getGradableItemManager all return this one
   * object, so it must serve all three interfaces.
   */
  private static final GradebookManager MANAGER = TransactionInterfaceFactory.getInstance(
      GradebookManager.class, new GradebookManagerFacade(true));

  /**
   * Built with false; the WithoutSecurityCheck getters return this instance instead of MANAGER.
   */
  private static final GradebookManager MANAGER_NO_SEC = TransactionInterfaceFactory.getInstance(
      GradebookManager.class, new GradebookManagerFacade(false));

  private static final AttemptManager ATTEMPT_MANAGER = TransactionInterfaceFactory.getInstance(
      AttemptManager.class, new AttemptManagerImpl());

  private static final GridColorSchemeManager GRID_COLOR_SCHEME_MANAGER = TransactionInterfaceFactory.getInstance(
      GridColorSchemeManager.class, new GridColorSchemeManagerImpl());

  private static final GradingSchemaManager GRADING_SCHEMA_MANAGER = TransactionInterfaceFactory.getInstance(
      GradingSchemaManager.class, new GradingSchemaManagerImpl(true));

  /**
   * Same true/false split as the gradebook pair; getGradingSchemaManagerNoSec returns this one.
   */
  private static final GradingSchemaManager GRADING_SCHEMA_MANAGER_NO_SEC = TransactionInterfaceFactory.getInstance(
      GradingSchemaManager.class, new GradingSchemaManagerImpl(false));

  private static final GradingSchemaSymbolManager GRADING_SCHEMA_SYMBOL_MANAGER = TransactionInterfaceFactory.getInstance(
      GradingSchemaSymbolManager.class, new GradingSchemaSymbolManagerImpl());

  /**
   * The updater check runs on every call, not only the first, and always comes before the shared
   * instance is returned.
   */
  public static GradebookManager getInstance()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER;
  }

  public static GradebookManager getInstanceWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER_NO_SEC;
  }

  public static GradeManager getGradeManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER;
  }

  public static GradeManager getGradeManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER_NO_SEC;
  }

  public static GradableItemManager getGradableItemManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER;
  }

  public static GradableItemManager getGradableItemManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER_NO_SEC;
  }

  public static GridColorSchemeManager getGridColorSchemeManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return GRID_COLOR_SCHEME_MANAGER;
  }

  public static AttemptManager getAttemptManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return ATTEMPT_MANAGER;
  }

  public static GradingSchemaManager getGradingSchemaManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return GRADING_SCHEMA_MANAGER;
  }

  public static GradingSchemaManager getGradingSchemaManagerNoSec()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return GRADING_SCHEMA_MANAGER_NO_SEC;
  }


  /**
   * Unlike every other getter, this returns without calling checkAndStartUpdate.
   */
  public static GradingSchemaSymbolManager getGradingSchemaSymbolManager()
  {
    return GRADING_SCHEMA_SYMBOL_MANAGER;
  }

}
