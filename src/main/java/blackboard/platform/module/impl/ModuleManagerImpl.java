/*
 * Saves a portal module's settings and answers the module lists and admin lookups that module
 * management screens use. A full save first persists the module. Outside the login module and only
 * on a dynamic portal, it then syncs the module's role (module group) links and its admin users.
 * It always syncs the display date window and the category link, each by loading the current row
 * and then updating, deleting or creating it. The read side picks addable modules for a course or
 * organization tab, or for a portal layout, sorted by title. addModuleToTab finds a module,
 * rebuilds the tab layout's column order with the module placed in it, and can mark the module as
 * required for the layout's family.
 */
package blackboard.platform.module.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.module.ModuleManager;
import blackboard.platform.module.ModuleSettingsBean;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleDisplayCriteria;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleLayoutOrder;
import blackboard.portal.data.ModuleModuleCategory;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutFamilyRequiredModuleDbPersister;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleAdminDbPersister;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleLayoutDbLoader;
import blackboard.portal.persist.ModuleLayoutDbPersister;
import blackboard.portal.persist.ModuleLayoutOrderDbPersister;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.persist.impl.ModuleCategoryDAO;
import blackboard.portal.persist.impl.ModuleDisplayCriteriaDao;
import blackboard.portal.persist.impl.ModuleModuleCategoryDAO;
import blackboard.portal.servlet.PortalConfig;
import blackboard.util.CollectionUtils;
import blackboard.util.FilteredList;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ModuleManagerImpl implements ModuleManager
{
  /**
   * Display-criteria DAO held by this manager instance; only saveDisplayCriteria uses it.
   */
  private final ModuleDisplayCriteriaDao mdcDao = new ModuleDisplayCriteriaDao();
  /**
   * Category-link DAO, used both for saving a module's category and for the categorized load
   * methods.
   */
  private final ModuleModuleCategoryDAO mmcDAO = ModuleModuleCategoryDAO.get();
  /**
   * Extension reference that identifies the login module; saves of that module skip the role and
   * admin sync.
   */
  private static final String LOGIN_MODULE_EXT_REF = "portal/login";

  /**
   * {@inheritDoc}
   */
@Override
  public void saveModule(Module module) throws PersistenceException, ValidationException {
    // Delegates straight to the default persister; no related rows (groups, admins, dates,
    // category) are touched.
    ModuleDbPersister.Default.getInstance().persist(module);
  }

  @Override
  public void saveModuleAndProperties(ModuleSettingsBean moduleSettingsBean) throws PersistenceException, ValidationException
  {
    // The module is persisted before anything else, and every later step keys its rows by
    // getModule().getId().
    ModuleDbPersister.Default.getInstance().persist(moduleSettingsBean.getModule());
    boolean isLoginModule = LOGIN_MODULE_EXT_REF.equals(moduleSettingsBean.getModule().getExtRef());
    // Role links and admins are synced only for a non-login module on a dynamic portal; display
    // criteria and category below run in every case.
    if (!isLoginModule && PortalConfig.isDynamicPortal()) {
      saveModuleGroups(moduleSettingsBean.getModule().getId(), moduleSettingsBean.getAvailModuleGroups(),
          moduleSettingsBean.getSelectedModuleGroups(), moduleSettingsBean.isModify(), moduleSettingsBean.isAvailToEveryone());
      saveModuleAdmins(moduleSettingsBean.getModule().getId(), moduleSettingsBean.getRemoveAdmins(), moduleSettingsBean.getNewAdmins());
    }
    saveDisplayCriteria(moduleSettingsBean.getModule(), moduleSettingsBean.getStartDate(), moduleSettingsBean.getEndDate(), moduleSettingsBean.isModify());
    saveModuleModuleCategory(moduleSettingsBean.getModule().getId(), moduleSettingsBean.getCategoryId());
  }

  /**
   * {@inheritDoc}
   */
@Override
  public void saveModuleAndProperties(ModuleSettingsBean moduleSettingsBean, List<Id> nodesToDelete, List<Id> nodesToAdd) throws PersistenceException, ValidationException, InstitutionalHierarchyException
  {
    // Institutional hierarchy node associations are changed only after the whole module save above
    // has returned without an exception.
    NodeAssociationManagerEx assocManager = NodeManagerExFactory.getAssociationManagerEx();
    saveModuleAndProperties(moduleSettingsBean);
    assocManager.updateAssociations(moduleSettingsBean.getModule().getId(), ObjectType.Module, nodesToDelete, nodesToAdd);
  }

  /**
   * Four cases: link exists and categoryId is null, so the link is deleted; link exists and
   * categoryId is set, so it is updated; no link and categoryId is set, so one is created; no link
   * and no categoryId, so nothing happens.
   */
  private void saveModuleModuleCategory(Id moduleId, Id categoryId){
    ModuleModuleCategory mmc = mmcDAO.loadByModuleId(moduleId);
    if(mmc != null)
    {
      if(categoryId == null){
        mmcDAO.deleteByModuleId(moduleId);
      } else {
        mmc.setCategoryId(categoryId);
        mmcDAO.persist(mmc);
      }
    } else if (categoryId != null){
      mmc = new ModuleModuleCategory();
      mmc.setCategoryId(categoryId);
      mmc.setModuleId(moduleId);
      mmcDAO.persist(mmc);
    }
  }

  /**
   * On a new module it only adds links: the everyone group, or each selected group. On modify it
   * first removes links, then adds the everyone link or the selected groups, unless the module was
   * and still is available to everyone. In that case nothing changes.
   */
  private void saveModuleGroups(Id moduleId, String[] availModuleGroups, String[] selectedModuleGroups, boolean isModify,
                                   boolean isAvailToEveryone) throws KeyNotFoundException, PersistenceException,
      ValidationException
  {
    List<ModuleModuleGroup> existingModModGroupList = ModuleModuleGroupDbLoader.Default.getInstance().loadByModuleId(moduleId);
    // Starts empty so that addSelectedRoles can call contains safely when the loader returns null.
    List<Id> existingModModGroupIdList = new ArrayList<Id>();
    
    if ( existingModModGroupList != null )
    {
      // The list of linked group ids is taken before removeUnselectedRoles runs. addSelectedRoles
      // then skips any group that was linked at that point.
      existingModModGroupIdList = existingModModGroupList.stream().map(mmg -> mmg.getModuleGroupId()).collect( Collectors.toList() );
    }
    if ( isModify )
    {
      boolean isPrevEveryone = isPreviousRoleAvailEveryone(existingModModGroupList);
      // Skipped only when both the old and new state are everyone; switching in either direction
      // goes through removal first.
      if ( !(isPrevEveryone && isAvailToEveryone) )
      {
        removeUnselectedRoles(moduleId, availModuleGroups, isAvailToEveryone, isPrevEveryone, existingModModGroupList);
        if ( !isAvailToEveryone )
        {
          addSelectedRoles(moduleId, selectedModuleGroups, existingModModGroupIdList);
        } else
        {
          addEveryoneRole(moduleId);
        }
      }
    } else
    {
      if ( isAvailToEveryone )
      {
        addEveryoneRole(moduleId);
      } else
      {
        addSelectedRoles(moduleId, selectedModuleGroups, existingModModGroupIdList);
      }
    }
  }

  /**
   * Loads each linked group one by one and returns true at the first one of type EVERYONE. A null
   * or empty list gives false.
   */
  private boolean isPreviousRoleAvailEveryone(List<ModuleModuleGroup> existingModModGroupList) throws PersistenceException
  {
    if ( existingModModGroupList != null )
    {
      for ( ModuleModuleGroup mmg : existingModModGroupList )
      {
        ModuleGroup modGroup = ModuleGroupDbLoader.Default.getInstance().loadById(mmg.getModuleGroupId());
        if ( modGroup.getModuleGroupType() == ModuleGroup.Type.EVERYONE )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Links the module to the group returned by loadEveryoneModuleGroup without checking for an
   * existing link, so callers reach it only after removal or on a new module.
   */
  private void addEveryoneRole(Id moduleId) throws KeyNotFoundException, PersistenceException, ValidationException
  {
    ModuleModuleGroup mmg = new ModuleModuleGroup();
    mmg.setModuleId(moduleId);
    ModuleGroup everyoneMg = ModuleGroupDbLoader.Default.getInstance().loadEveryoneModuleGroup();
    mmg.setModuleGroupId(everyoneMg.getId());
    ModuleModuleGroupDbPersister.Default.getInstance().persist(mmg);
  }

  /**
   * A null array adds nothing. Empty strings are skipped, and so are groups whose Id is already in
   * the existing list, so a group linked before the save is not linked twice.
   */
  private void addSelectedRoles(Id moduleId, String[] selectedModuleGroups, List<Id> existingModModGroupIdList) throws ValidationException,
      PersistenceException
  {
    if ( selectedModuleGroups != null )
    {
      for ( String id : selectedModuleGroups )
      {
        if ( StringUtil.notEmpty(id) )
        {
          // The string from the form becomes an Id of the ModuleGroup data type so that it
          // compares equal to loaded group ids.
          Id selectedModGroupId = Id.generateId(ModuleGroup.DATA_TYPE, id);
          if ( !existingModModGroupIdList.contains(selectedModGroupId) )
          {
            ModuleModuleGroup mmg = new ModuleModuleGroup();
            mmg.setModuleId(moduleId);
            mmg.setModuleGroupId(selectedModGroupId);
            ModuleModuleGroupDbPersister.Default.getInstance().persist(mmg);
          }
        }
      }
    }
  }

  /**
   * When the module is or was available to everyone, every group link of the module is deleted.
   * Otherwise only existing links whose group appears in moduleGroups, the list of unselected
   * groups, are deleted. Example: links to groups A and B with moduleGroups [B, C] delete the B
   * link and keep A.
   */
  private void removeUnselectedRoles(Id moduleId, String[] moduleGroups, boolean isEveryone, boolean isPrevEveryone,
                                     List<ModuleModuleGroup> existingModModGroupList) throws PersistenceException, ValidationException
  {
    Id idObj;

    if ( isEveryone || isPrevEveryone )
    {
      ModuleModuleGroupDbPersister.Default.getInstance().deleteByModuleId(moduleId);
      return;
    }
    // With no existing links there is nothing to delete, so the id conversion below is skipped.
    if ( existingModModGroupList == null || existingModModGroupList.size() == 0 )
    {
      return;
    }

    List<Id> availModGroupIds = new ArrayList<Id>();
    if ( moduleGroups != null )
    {
      for ( String id : moduleGroups )
      {
        if ( StringUtil.notEmpty(id) )
        {
          idObj = Id.generateId(ModuleGroup.DATA_TYPE, id);
          availModGroupIds.add(idObj);
        }
      }
    }
    for ( ModuleModuleGroup existingMmg : existingModModGroupList )
    {
      // remove an existing group if it is now in the available (unselected) list
      for ( Id availMgId : availModGroupIds )
      {
        if ( existingMmg.getModuleGroupId().equals(availMgId) )
        {
          ModuleModuleGroupDbPersister.Default.getInstance().deleteById(existingMmg.getId());
          // Stops after the first match, so a link is deleted at most once even if its group id
          // appears twice in the list.
          break;
        }
      }
    }
  }

  /**
   * On modify with an existing row, two null dates delete the row; otherwise both dates are
   * overwritten, and one may be null, leaving that side open. When isModify is false, or no row
   * exists, a new row is created only if at least one date is given.
   */
  private void saveDisplayCriteria(Module module, Calendar startDate, Calendar endDate, boolean isModify)
  {
    ModuleDisplayCriteria mdc = mdcDao.loadByModuleId(module.getId());
    if(isModify && mdc != null)
    {
      if(startDate == null  && endDate == null)
      {
        mdcDao.deleteById(mdc.getId());
      } else {
        mdc.setStartDate(startDate);
        mdc.setEndDate(endDate);
        mdcDao.persist(mdc);
      }
    } else if (startDate != null || endDate != null){
      mdc = new ModuleDisplayCriteria();
      mdc.setModuleId(module.getId());
      mdc.setStartDate(startDate);
      mdc.setEndDate(endDate);
      mdcDao.persist(mdc);
    }
  }

  /**
   * Removals run first, and the current admins are loaded after them, so a user removed and
   * re-added in the same call is persisted again. removeAdminIds holds user id strings, while new
   * admins are given as usernames.
   */
  private void saveModuleAdmins(Id moduleId, String[] removeAdminIds, String[] newAdminUsernames) throws PersistenceException, ValidationException
  {
    if ( removeAdminIds != null && removeAdminIds.length > 0 )
    {
      for ( String removeId : removeAdminIds )
      {
        Id userId = Id.generateId(User.DATA_TYPE, removeId);
        ModuleAdminDbPersister.Default.getInstance().deleteByModuleIdAndUserId(moduleId, userId);
      }
    }
    Set<Id> existingAdmins = new HashSet<Id>();
    List<ModuleAdmin> moduleAdmins = ModuleAdminDbLoader.Default.getInstance().loadByModuleId(moduleId);
    for ( ModuleAdmin admin : moduleAdmins )
    {
      existingAdmins.add(admin.getUserId());
    }
    if ( newAdminUsernames != null )
    {
      for ( String username : newAdminUsernames )
      {
        try
        {
          // Usernames are trimmed before lookup. An unknown username throws KeyNotFoundException,
          // which the catch below swallows, so that entry is dropped and the loop goes on.
          User u = UserDbLoader.Default.getInstance().loadByUserName(username.trim());
          // Creates an admin row only for users not already admin when the list was loaded; the
          // set is not updated inside the loop.
          if ( existingAdmins.isEmpty() || !existingAdmins.contains(u.getId()) )
          {
            ModuleAdmin ma = new ModuleAdmin();

            ma.setModuleId(moduleId);
            ma.setUserId(u.getId());
            ModuleAdminDbPersister.Default.getInstance().persist(ma);
          }
        } catch ( KeyNotFoundException e )
        {
          // Ignore this error
        }
      }
    }
  }
  
  @Override
  public CategorizedModuleBean loadModuleCategoryByModuleId(Id id) throws KeyNotFoundException, PersistenceException{
    return mmcDAO.loadModuleCategoryByModuleId(id);
  }

  @Override
  public List<CategorizedModuleBean> loadAllForUser(Id userId) throws KeyNotFoundException, PersistenceException {
    // Delegates with a fixed key string and null as the last argument.
    return mmcDAO.loadAllForUser(userId, "system.portaloptions.managemodules.MODIFY", null);
  }

  @Override
  public List<ModuleCategory> loadAllCategories()
  {
    return ModuleCategoryDAO.get().loadAllCategoriesInDisplayOrder();
  }

  @Override
  public List<CategorizedModuleBean> loadModulesList(Tab currentTab, Id layoutId, Id userId, String searchKeyWord) throws PersistenceException
  {
    // Null category means modules of all categories are listed.
    return loadModulesList(currentTab, layoutId, userId, null, searchKeyWord);
  }

  /**
   * Community service level keeps modules whose organization-availability flag is TRUE; every
   * other service level keeps those whose course-availability flag is TRUE. The addable modules
   * for the user are loaded in total or for one category, filtered by that flag, then sorted by
   * title.
   */
  private List<CategorizedModuleBean> loadModulesListForCourseOrg(Course.ServiceLevel serviceLevel, Id userId, Id categoryId, String searchKeyWord) throws PersistenceException
  {
    ModuleDbLoader mDbLdr = ModuleDbLoader.Default.getInstance();
    ListFilter manageableFilter = null;

    if(serviceLevel == Course.ServiceLevel.COMMUNITY)
    {
      manageableFilter  = new GenericFieldFilter("getModule.getAvailableOrgInd", CategorizedModuleBean.class, Boolean.TRUE, ListFilter.Comparison.EQUALS);
    }
    else
    {  // Module can managed on course level by default
      manageableFilter  = new GenericFieldFilter("getModule.getAvailableCourseInd", CategorizedModuleBean.class, Boolean.TRUE, ListFilter.Comparison.EQUALS);
    }

    List<CategorizedModuleBean> allAvailableMods = null;
    if(categoryId == null)
    {
      allAvailableMods = mDbLdr.loadAllAddableForUser(userId, searchKeyWord);
    } else {
      allAvailableMods = mDbLdr.loadAllAddableForUserByCategory(userId, categoryId, searchKeyWord);
    }

    // The filter is applied to produce a new list, so the sort below orders that list rather than
    // the loader's.
    List<CategorizedModuleBean> filteredAvailableMods = new FilteredList<CategorizedModuleBean>(allAvailableMods, manageableFilter).apply();
    GenericFieldComparator<CategorizedModuleBean> comp1 = new GenericFieldComparator<CategorizedModuleBean>("getModule.getTitle", CategorizedModuleBean.class);
    Collections.sort(filteredAvailableMods, comp1);
    
    return filteredAvailableMods;
  }

  /**
   * Portal tabs apply no course or organization availability filter; the loader's list for the
   * layout is sorted in place by module title.
   */
  private List<CategorizedModuleBean> loadModulesListForPortal(Id layoutId, Id categoryId, String searchKeyWord) throws PersistenceException
  {
    List<CategorizedModuleBean> allAddableMods = null;
    if(categoryId == null)
    {
      allAddableMods = ModuleDbLoader.Default.getInstance().loadAllUserAddableByLayoutId(layoutId, searchKeyWord);
    } else {
      allAddableMods = ModuleDbLoader.Default.getInstance().loadAllUserAddableByLayoutAndCategory(layoutId, categoryId, searchKeyWord);
    }
    GenericFieldComparator<CategorizedModuleBean> comp = new GenericFieldComparator<CategorizedModuleBean>("getModule.getTitle", CategorizedModuleBean.class);

    Collections.sort(allAddableMods, comp);

    return allAddableMods;
  }

  @Override
  public List<CategorizedModuleBean> loadModulesList(Tab currentTab, Id layoutId, Id userId, Id categoryId, String searchKeyWord)
      throws PersistenceException
  {
    // Course-scope tabs take the course from the current context and refuse to list modules when
    // it differs from the tab's course. The error is logged in detail, while the thrown exception
    // carries only the localized generic message.
    if (currentTab.getScope() == Tab.Scope.COURSE)
    {
      Course course = ContextManagerFactory.getInstance().getContext().getCourse();
      if (!course.getId().equals(currentTab.getCourseId()))
      {
        LogServiceFactory.getInstance().logError(
            "Illegal state: the Course associated to the Course Tab (a Course Module Page) should be the same "
                + "Course as the one in Context.");
        throw new IllegalArgumentException(LocalizationUtil.getBundleString("common", "common.error"));
      }

      return loadModulesListForCourseOrg(course.getServiceLevelType(), userId, categoryId, searchKeyWord);
    }

    // Every non-course scope uses the layout path, where userId plays no part.
    return loadModulesListForPortal(layoutId, categoryId, searchKeyWord);
  }

  /**
   * Returns an empty list when the module has no admins. Admins whose user no longer loads are
   * skipped, so the result can be shorter than the number of admin rows.
   */
  @Override
  public List<User> loadModuleAdmins(Id moduleId)
      throws KeyNotFoundException, PersistenceException
  {
    List<ModuleAdmin> moduleAdmins = ModuleAdminDbLoader.Default.getInstance().loadByModuleId(moduleId);
    if (CollectionUtils.isEmpty(moduleAdmins))
    {
      return Collections.emptyList();
    }
    
    List<User> users = new ArrayList<>(moduleAdmins.size());
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    for (ModuleAdmin admin : moduleAdmins)
    {
      try
      {
        users.add(userLoader.loadById(admin.getUserId()));
      }
      catch (KeyNotFoundException knfe)
      {
        // Ignore this error
      }
    }
    return users;
  }
  
  @Override
  public void addModuleToTab(String moduleExtRef, String moduleTypeExtRef, boolean required, Tab tabToAddModule, int moduleColumn, int modulePosition) throws PersistenceException, ValidationException
  {
      // Both ext refs and the tab must be non-null, and column and position zero or more, before
      // any lookup happens.
      Preconditions.checkNotNull(moduleExtRef, "Module ext_ref can not be null");
      Preconditions.checkNotNull(moduleTypeExtRef, "ModuleType ext_ref can not be null");
      Preconditions.checkNotNull(tabToAddModule, "Tab can not be null");
      Preconditions.checkArgument(moduleColumn >= 0, "Module column can not be negative");
      Preconditions.checkArgument(modulePosition >= 0, "Module position can not be negative");

      ModuleDbLoader moduleLoader = ModuleDbLoader.Default.getInstance();
      LayoutDbLoader layoutLoader = LayoutDbLoader.Default.getInstance();
      LayoutFamilyRequiredModuleDbPersister lfrmPersister = LayoutFamilyRequiredModuleDbPersister.Default.getInstance();
      ModuleLayoutOrderDbPersister mloPersister = ModuleLayoutOrderDbPersister.Default.getInstance();
      Module module = null;
      // First look up using ext_ref
      try
      {
          module = moduleLoader.loadByExtRef(moduleExtRef);
      }
      // Then look up using ModuleType if that fails
      catch(KeyNotFoundException e)
      {
          // Fallback used only when no module has the given ext ref: the first module of the given
          // type is used, and an empty result leaves module null.
          List<Module> modules = moduleLoader.heavyLoadByModuleType(moduleTypeExtRef);       
          
          if( modules.size() > 0)
          {
              // Use the first one found
              module = modules.get(0);
          }
      }
      // If module really wasn't found, throw exception
      if(null == module)
        throw new PersistenceException("Failed to load desired module");

      Id moduleId = module.getId();
      Id tabId = tabToAddModule.getId();
      // The tab's default layout supplies the current columns that the new order is built from.
      Layout layout = layoutLoader.heavyLoadDefaultByTabId(tabId);
      ModuleLayoutOrder mlo = assembleModuleLayoutOrder(layout, moduleId, moduleColumn, modulePosition);

      // Persist new module
      mloPersister.persist(mlo);

      // If module is to be marked as required, set up relationships for this new module.
      if(required)
      {
          // The layout row of the module is looked up only after the new order has been persisted.
          // It is flagged required and not manually added, and a required-module record for the
          // layout family follows.
          ModuleLayout moduleLayout = ModuleLayoutDbLoader.Default.getInstance().loadByLayoutIdAndModuleId(layout.getId(), moduleId);
          moduleLayout.setIsRequired(true);
          moduleLayout.setManuallyAddedInd(false);
          ModuleLayoutDbPersister.Default.getInstance().persist(moduleLayout);

          LayoutFamilyRequiredModule lfrm = new LayoutFamilyRequiredModule();
          lfrm.setLayoutFamilyId(layout.getLayoutFamilyId());
          lfrm.setModuleId(moduleId);
          lfrmPersister.persist(lfrm);
      }
  }

    /**
     * Copies every column of the layout in order, keeping the target module only at its first
     * occurrence. If the module was absent, it is inserted into moduleColumn at modulePosition.
     * Example: column [a, b] with position 1 gives [a, X, b]; position 2 equals the size and
     * appends; position 5 exceeds the size and falls to addModuleIdToColumn.
     */
    private ModuleLayoutOrder assembleModuleLayoutOrder(Layout tabLayout, Id moduleToAddId, int moduleColumn, int modulePosition)
    {
        List<List<ModuleLayout>> columns = tabLayout.getColumns();
        boolean alreadyPresent = false;
        ModuleLayoutOrder mlo = new ModuleLayoutOrder();

        mlo.setLayoutId(tabLayout.getId());
        int numCols = columns.size();

        // Only a column index greater than the number of columns is rejected here.
        if(moduleColumn > numCols)
          throw new IllegalArgumentException("Desired column does not exist in current layout");

        for(int i = 0; i < numCols; i++)
        {
            List<ModuleLayout> column = columns.get(i);
            List<Id> mloColumn = mlo.getColumn(i);
            for(ModuleLayout ml : column)
            {
              // The module being added is kept only at its first place while copying, so the order
              // rebuilt here holds it at most once.
              if( !alreadyPresent || !ml.getModuleId().equals(moduleToAddId))
                mloColumn.add(ml.getModuleId());
              if( ml.getModuleId().equals(moduleToAddId))
                alreadyPresent = true;
            }
        }

        // Whether the module is inserted depends solely on whether it appeared in any column; an
        // existing module stays where it was and the requested column and position are ignored.
        if(!alreadyPresent)
        {
          List<Id> mloColumn = mlo.getColumn(moduleColumn);

          if(mloColumn.size() >= modulePosition)
            mloColumn.add(modulePosition, moduleToAddId);
          else
            mlo.addModuleIdToColumn(moduleColumn, moduleToAddId);
        }
        
        return mlo;
    }
}
