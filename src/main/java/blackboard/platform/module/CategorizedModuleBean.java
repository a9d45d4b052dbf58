package blackboard.platform.module;

import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;

/**
 * Class CategorizedModuleBean
 *
 * This is a simple wrapper bean which ties a Module object to a ModuleCategory
 * object so they can be used as a unit.
 *
 */
public class CategorizedModuleBean
{

  //
  // Class Variables
  //
  private Module _module;
  private ModuleCategory _moduleCategory;

  //
  // Constructors
  //
  /**
   * Default constructor
   */
  public CategorizedModuleBean()
  {
  }

  /**
   * Alternate Constructor
   */
  public CategorizedModuleBean(Module module, ModuleCategory moduleCategory)
  {
    _module = module;
    _moduleCategory = moduleCategory;
  }

  //
  // Access and method functions
  //

  /**
   * Returns the module.
   * @return the module.
   */
  public Module getModule()
  {
    return _module;
  }

  /**
   * The module to set.
   */
  public void setModule(Module module)
  {
    _module = module;
  }

  public void setModuleCategory(ModuleCategory moduleCategory)
  {
    _moduleCategory = moduleCategory;
  }

  public ModuleCategory getModuleCategory()
  {
    return _moduleCategory;
  }

  /**
   * Returns an empty string when no category is set, so views can print it without a null check.
   */
  public String getModuleCategoryDisplayLabel()
  {
    return _moduleCategory != null ? _moduleCategory.getDisplayLabel() : "";
  }

}
