/*
 * Carries a module together with the settings gathered for saving it: group lists, administrators
 * to add or remove, two flags, a date range and a category id. It does no validation or copying.
 * Arrays and Calendar objects are kept and returned as the same references, so a caller's later
 * changes to them show through the getters.
 */
package blackboard.platform.module;

import blackboard.persist.Id;
import blackboard.portal.data.Module;

import java.util.Calendar;

/**
 * Class ModuleSettingsBean
 *
 * This is a simple wrapper bean which ties a Module to various attributes
 */
public class ModuleSettingsBean
{
  //
  // Class Variables
  //
  private Module _module;
  private String[] _availModuleGroups;
  private String[] _selectedModuleGroups;
  private String[] _newAdmins;
  private String[] _removeAdmins;
  /**
   * Both flags are false when the bean comes from the no-argument constructor, which also leaves
   * every other field null.
   */
  private boolean _isAvailToEveryone;
  private boolean _isModify;
  /**
   * Start and end are stored independently; nothing here checks that either is set or that start
   * comes before end.
   */
  private Calendar _startDate;
  private Calendar _endDate;
  private Id _categoryId;
  //
  // Constructors
  //
  /**
   * Default constructor
   */
  public ModuleSettingsBean()
  {

  }

  /**
   * Alternate Constructor
   */
  public ModuleSettingsBean( Module module, String[] availModuleGroups, String[] selectedModuleGroups, String[] newAdmins, String[] removeAdmins, boolean isAvailToEveryone, boolean isModify, Calendar startDate, Calendar endDate, Id categoryId)
  {
    // Every argument is stored exactly as given, nulls included, with no default put in its place.
    _module = module;
    _availModuleGroups = availModuleGroups;
    _selectedModuleGroups = selectedModuleGroups;
    _newAdmins = newAdmins;
    _removeAdmins = removeAdmins;
    _isAvailToEveryone = isAvailToEveryone;
    _isModify = isModify;
    _startDate = startDate;
    _endDate = endDate;
    _categoryId = categoryId;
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

  public String[] getAvailModuleGroups()
  {
    // Returns the array itself, so writing into it changes this bean's state.
    return _availModuleGroups;
  }
  public void setAvailModuleGroups(String[] availModuleGroups)
  {
    _availModuleGroups = availModuleGroups;
  }

  public String[] getSelectedModuleGroups()
  {
    return _selectedModuleGroups;
  }
  public void setSelectedModuleGroups(String[] selectedModuleGroups)
  {
    _selectedModuleGroups = selectedModuleGroups;
  }

  public String[] getNewAdmins()
  {
    return _newAdmins;
  }
  public void setNewAdmins( String[] newAdmins)
  {
    _newAdmins = newAdmins;
  }

  public String[] getRemoveAdmins()
  {
    return _removeAdmins;
  }
  public void setRemoveAdmins( String[] removeAdmins)
  {
    _removeAdmins = removeAdmins;
  }

  /**
   * The is prefix makes JavaBeans tools see this as a boolean property named availToEveryone.
   */
  public boolean isAvailToEveryone()
  {
    return _isAvailToEveryone;
  }
  public void setAvailToEveryone(boolean isAvailToEveryone )
  {
    _isAvailToEveryone = isAvailToEveryone;
  }

  /**
   * Likewise exposed to JavaBeans tools as a boolean property named modify.
   */
  public boolean isModify()
  {
    return _isModify;
  }
  public void setModify(boolean isModify )
  {
    _isModify = isModify;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }
  public void setStartDate(Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }
  public void setEndDate(Calendar endDate )
  {
    _endDate = endDate;
  }

  public Id getCategoryId()
  {
    return _categoryId;
  }
  public void setCategoryId(Id cId )
  {
    _categoryId = cId;
  }
}
