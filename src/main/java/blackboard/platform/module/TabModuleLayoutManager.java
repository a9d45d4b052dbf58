package blackboard.platform.module;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Layout;
import blackboard.portal.data.Module;
import blackboard.portal.view.TabViewClass;

import java.util.List;
import java.util.Map;

/**
 * Interface TabModuleLayoutManager
 *
 * Manages the layout of modules on tabs.
 */
public interface TabModuleLayoutManager
{

  /**
   *
   * @param layout the module layout
   * @param tab tab
   * @param modulesList list of modules
   * @param selectedModuleGroups Array of group Ids of groups that are selected to allow access to this tab
   * @param isAvailToEveryone boolean value indicates if this tab should be available to all
   * @param newAdmins Array of new administrators
   * @param isModify boolean value indicates if this tab should be put in modify mode.
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Transaction
  void saveModuleLayout
  (
    Layout layout,
    Tab tab,
    List<List<Module>> modulesList,
    String[] selectedModuleGroups,
    boolean isAvailToEveryone,
    String[] newAdmins,
    boolean isModify
  )
  throws PersistenceException, ValidationException;

  /**
   *
   * @param layout the module layout
   * @param tabView tabView
   * @param availModuleGroups Array of group Ids of groups from course that are available to be selected
   * @param selectedModuleGroups  Array of group Ids of groups that are selected to allow access to this tab
   * @param isAvailToEveryone boolean value indicates if this tab should be available to all
   * @param newAdmins Array of new administrators
   * @param idMap the set of course to group Id pairs that indicates the relationships.
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Transaction
  void updateModuleLayout
  (
    Layout layout,
    TabViewClass tabView,
    String[] availModuleGroups,
    String[] selectedModuleGroups,
    boolean isAvailToEveryone,
    String[] newAdmins,
    Map<Id, Id> idMap
  )
  throws PersistenceException, ValidationException;

  /**
   * add module to a tab
   *
   * @param layout the module layout   
   * @param tab tab the module will be added
   * @param moduleId module id
   * @param modulesList list of modules
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Transaction
  void addModule(
    Layout layout,
    Tab tab,
    Id moduleId,
    List<List<Module>> modulesList)
  throws PersistenceException, ValidationException;

  /**
   * removes a module from a tab
   *
   * @param layout the module layout    
   * @param tab the Tab within which the module will be removed
   * @param moduleId module id
   * @param modulesList list of modules
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Transaction
  void removeModule(
    Layout layout,
    Tab tab,
    Id moduleId,
    List<List<Module>> modulesList)
  throws PersistenceException, ValidationException;

  /**
   * creates and returns a 2 dimensional array (List[column][row]) of module objects for the tab
   *
   * @param tabView view of the tab
   * @return 2 dimensional array (List of columns, each of which contains a list of rows) of module objects
   * @throws Exception
   */
  List<List<Module>> loadGroupModulesList(TabViewClass tabView) throws Exception;

}
