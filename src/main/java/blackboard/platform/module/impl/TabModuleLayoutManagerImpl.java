/*
 * Rebuilds and persists the column order of modules on a tab layout, and keeps the layout family's
 * required-module records in step with it. updateModuleLayout first reconciles required modules
 * against the caller's map. Then, only if modules are being added or dropped, it hands off to
 * saveModuleLayout, which builds a fresh ModuleLayoutOrder from the current columns and persists
 * it. addModule and removeModule do the same rebuild for a single module. In those three methods,
 * required-module rows change only when the layout is the default one of a course-scoped tab.
 * loadGroupModulesList splits a group tab's modules into three fixed group modules and the rest.
 */
package blackboard.platform.module.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.module.TabModuleLayoutManager;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayoutOrder;
import blackboard.portal.persist.LayoutFamilyRequiredModuleDbPersister;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleLayoutDbPersister;
import blackboard.portal.persist.ModuleLayoutOrderDbPersister;
import blackboard.portal.view.TabViewClass;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabModuleLayoutManagerImpl implements TabModuleLayoutManager
{
  /**
   * The order of the first two steps matters: updateLayoutFamilyRequiredModule removes
   * still-required entries from oldReqMods. hasModulesToSave then sees only the modules whose
   * required status was just cleared.
   */
  @Override
  public void updateModuleLayout(Layout layout, TabViewClass tabViewClass, String[] modulesInTabIdStrs, String[] modulesToAddIdStrs, boolean isGroupModulePage, String[] vals, Map<Id, Id> oldReqMods) throws PersistenceException, ValidationException {
    Id layoutFlyId = tabViewClass.getLayoutFamily().getId();
    updateLayoutFamilyRequiredModule(vals, layoutFlyId, oldReqMods);
    // A null or empty add list counts as nothing to add.
    boolean hasModulesToAdd = (null != modulesToAddIdStrs && modulesToAddIdStrs.length != 0);
    List<List<Module>> existingColumnModulesList = tabViewClass.getColumnsModule();
    // For example, three modules in the columns and two submitted ids gives 3 > 2, so a module was
    // unchecked and the layout is rebuilt.
    boolean hasModulesToSave = hasModulesToSave(existingColumnModulesList, modulesInTabIdStrs, oldReqMods);
    if(hasModulesToAdd || hasModulesToSave) {
      saveModuleLayout(layout, tabViewClass.getTab(), existingColumnModulesList, modulesInTabIdStrs, hasModulesToAdd, modulesToAddIdStrs, isGroupModulePage);
    }
  }

  /**
   * Walks each column in its existing order and keeps modules that are not manageable (unless this
   * is a group page). It also keeps manageable modules whose external id string matches one in
   * modulesInTabIdStrs. A dropped module on a course tab's default layout also loses its
   * required-module and module-layout rows. New ids are then placed and the whole order is
   * persisted once.
   */
  @Override
  public void saveModuleLayout(Layout layout, Tab tab, List<List<Module>> existingColumnModulesList, String[] modulesInTabIdStrs, boolean hasModulesToAdd, String[] modulesToAddIdStrs, boolean isGroupModulePage) throws PersistenceException, ValidationException {
    ModuleLayoutOrder mlo = new ModuleLayoutOrder();
    mlo.setLayoutId(layout.getId());
    int numberOfColumns = existingColumnModulesList.size();
    for(int currentColIndex = 0; currentColIndex < numberOfColumns; currentColIndex++) {
      List<Module> modulesListInColumn = existingColumnModulesList.get(currentColIndex);
      for(Module module : modulesListInColumn) {
        boolean adding = false;
        // On a group module page every module is subject to the submitted list, manageable or not.
        if (isGroupModulePage || module.getManageableInd()) {
          // With a null or empty list no match is possible, so every module reaching here is
          // dropped.
          if (null != modulesInTabIdStrs && modulesInTabIdStrs.length != 0) {
            for (String moduleInTabIdStr : modulesInTabIdStrs) {
              if (StringUtil.isEqual(moduleInTabIdStr, module.getId().toExternalString())) {
                mlo.addModuleIdToColumn(currentColIndex, module.getId());
                adding = true;
                break;
              }
            }
          } 
        } else {
          mlo.addModuleIdToColumn(currentColIndex, module.getId());
          adding = true;
        }
        // Dropping a module from any other layout only leaves it out of this layout's order.
        if (!adding && isModifyingDefaultLayoutOfCourseModulePageTab(layout, tab)) {
          deleteModuleAndLayoutByID(module.getId(), layout.getLayoutFamilyId());
        }
      }
    }
    if (hasModulesToAdd) {
      for (String modulesToAddIdStr : modulesToAddIdStrs) {
        Id moduleIdToAdd = Id.generateId(Module.DATA_TYPE, modulesToAddIdStr);
        // New modules on a course tab's default layout are also recorded as required for the
        // layout family.
        if (isModifyingDefaultLayoutOfCourseModulePageTab(layout, tab)) {
          saveLayoutFamilyRequiredModule(moduleIdToAdd, layout.getLayoutFamilyId());
        }
        // The target column is asked of getNextBalancedColumn once per id, after earlier ids are
        // already in mlo.
        mlo.getColumn(mlo.getNextBalancedColumn(numberOfColumns)).add(moduleIdToAdd);
      }
    }
    ModuleLayoutOrderDbPersister.Default.getInstance().persist(mlo);
  }

  /**
   * Removes both the required-module row and the module-layout row for this module within the
   * layout family.
   */
  private void deleteModuleAndLayoutByID(Id moduleId, Id layoutFlyId) throws PersistenceException, ValidationException {
    LayoutFamilyRequiredModuleDbPersister.Default.getInstance().deleteByModuleIdAndLayoutFamilyId(moduleId, layoutFlyId);
    ModuleLayoutDbPersister.Default.getInstance().deleteByModuleIdAndLayoutFamilyId(moduleId, layoutFlyId);
  }

  /**
   * Saves a required-module row for each checked id not already in oldReqMods. Each checked id
   * already present is removed from the map. For example, oldReqMods {A, B} and vals [A, C] saves
   * C and leaves {B}, which is then deleted. With vals null every old entry is deleted.
   */
  private void updateLayoutFamilyRequiredModule(String[] vals, Id layoutFlyId, Map<Id, Id> oldReqMods) throws PersistenceException, ValidationException {
    if (vals != null) {
      for (String val : vals) {
        Id moduleId = Id.generateId(Module.DATA_TYPE, val);
        if (!oldReqMods.containsKey(moduleId)) {
          saveLayoutFamilyRequiredModule(moduleId, layoutFlyId);
        } else {
          oldReqMods.remove(moduleId);
        }
      }
    }

    // The leftover keys stay in the caller's map after deletion; updateModuleLayout reads them
    // again in hasModulesToSave.
    Iterator<Id> keys = oldReqMods.keySet().iterator();
    while (keys.hasNext()) {
      Id moduleId =  keys.next();
      deleteModuleAndLayoutByID(moduleId, layoutFlyId);
    }
  }

  private void saveLayoutFamilyRequiredModule(Id moduleIdToAdd, Id layoutFlyId) throws PersistenceException, ValidationException {
    LayoutFamilyRequiredModule layoutFamReqMod = new LayoutFamilyRequiredModule();
    layoutFamReqMod.setLayoutFamilyId(layoutFlyId);
    layoutFamReqMod.setModuleId(moduleIdToAdd);
    LayoutFamilyRequiredModuleDbPersister.Default.getInstance().persist(layoutFamReqMod);
  }

  private boolean isCourseModulePageTab(Tab currentTab) {
    return currentTab.getScope() == Tab.Scope.COURSE;
  }

  private boolean isModifyingDefaultLayoutOfCourseModulePageTab(Layout layout, Tab tab) {
    return layout.isDefaultLayout() && isCourseModulePageTab(tab);
  }

  /**
   * True when fewer ids were submitted than modules exist, or when any submitted id is a key of
   * deletedModuleLayout. A null modulesToModify counts as zero submitted.
   */
  private boolean hasModulesToSave(List<List<Module>> existingColumnModulesList, String[] modulesToModify, Map<Id, Id> deletedModuleLayout) throws PersistenceException {
    int numberOfExistingModules = 0;
    //Count the modules in all the columns
    for (List<Module> existingModulesList : existingColumnModulesList) {
      numberOfExistingModules += existingModulesList.size();
    }
    if (numberOfExistingModules > (null == modulesToModify ? 0 : modulesToModify.length)) {
      return true;
    } else if (null != modulesToModify) {
      for (String moduleIdString : modulesToModify) {
        Id moduleId = Id.generateId(Module.DATA_TYPE, moduleIdString);
        // deletedModuleLayout holds the modules whose required status was just removed, so their
        // layout rows are gone and the order must be rewritten.
        if (deletedModuleLayout.containsKey(moduleId)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Copies every existing module into its current column and position, then places moduleId in the
   * column getNextBalancedColumn picks and persists the order.
   */
  @Override
  public void addModule(Layout layout, Tab tab, Id moduleId, List<List<Module>> existingColumnModulesList) throws PersistenceException, ValidationException {
    ModuleLayoutOrder mlo = new ModuleLayoutOrder();
    mlo.setLayoutId(layout.getId());
    int numberOfColumns = existingColumnModulesList.size();
    for(int currentColIndex = 0; currentColIndex < numberOfColumns; currentColIndex++) {
      List<Module> modulesListInColumn = existingColumnModulesList.get(currentColIndex);
      for(Module module : modulesListInColumn) {
        mlo.addModuleIdToColumn(currentColIndex, module.getId());
      }
    }
    // Only a course tab's default layout also records the new module as required for the layout
    // family.
    if (isModifyingDefaultLayoutOfCourseModulePageTab(layout, tab)) {
      saveLayoutFamilyRequiredModule(moduleId, layout.getLayoutFamilyId());
    }
    mlo.getColumn(mlo.getNextBalancedColumn(numberOfColumns)).add(moduleId);
    ModuleLayoutOrderDbPersister.Default.getInstance().persist(mlo);
  }

  /**
   * Copies every existing module except those whose id equals moduleId, so each occurrence of it
   * is left out of the persisted order.
   */
  @Override
  public void removeModule(Layout layout, Tab tab, Id moduleId, List<List<Module>> existingColumnModulesList) throws PersistenceException, ValidationException {
    ModuleLayoutOrder mlo = new ModuleLayoutOrder();
    mlo.setLayoutId(layout.getId());
    int numberOfColumns = existingColumnModulesList.size();
    for(int currentColIndex = 0; currentColIndex < numberOfColumns; currentColIndex++) {
      List<Module> modulesListInColumn = existingColumnModulesList.get(currentColIndex);
      for(Module module : modulesListInColumn) {
        if (!moduleId.equals(module.getId())) {
          mlo.addModuleIdToColumn(currentColIndex, module.getId());
        }
      }
    }
    // On a course tab's default layout the module's required-module and module-layout rows are
    // deleted as well.
    if (isModifyingDefaultLayoutOfCourseModulePageTab(layout, tab)) {
      deleteModuleAndLayoutByID(moduleId, layout.getLayoutFamilyId());
    }
   
    ModuleLayoutOrderDbPersister.Default.getInstance().persist(mlo);
  }
  
  /**
   * Returns two lists. The first holds the three group modules loaded by external reference and
   * sorted by title. The second holds every other module from all tab columns, flattened in column
   * order.
   */
  @Override
  public List<List<Module>> loadGroupModulesList(TabViewClass tabView) throws Exception {
    List<List<Module>> results = new ArrayList<List<Module>>();
    ModuleDbLoader mDbLdr = ModuleDbLoader.Default.getInstance();
    List<Module> modules = new ArrayList<Module>();
    Module propsModule = mDbLdr.loadByExtRef("learning/group-properties");
    Module courseWorkModule = mDbLdr.loadByExtRef("learning/group-coursework");
    Module toolsModule = mDbLdr.loadByExtRef("learning/group-tools");
    modules.add(propsModule);
    modules.add(courseWorkModule);
    modules.add(toolsModule);
    // The sort key is the value returned by the getTitle accessor named here.
    GenericFieldComparator<Module> comp1 = new GenericFieldComparator<Module>("getTitle", Module.class);
    Collections.sort(modules, comp1);
    results.add(modules);
        
    List<List<Module>> tabModules = tabView.getColumnsModule();
    List<Module> courseModules = new ArrayList<Module>();
    for (List<Module> column : tabModules)
    {
      for (Module m : column)
      {
        // A module is kept only if its id differs from all three group module ids.
        if(!propsModule.getId().equals(m.getId()) && 
            !courseWorkModule.getId().equals(m.getId()) && !toolsModule.getId().equals(m.getId())) {
          courseModules.add(m);
        }
      }
    }
    results.add(courseModules);
    return results;
  }
}
