package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.query.Criteria;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleModuleCategory;

import java.util.List;

public class ModuleModuleCategoryDAO extends SimpleDAO<ModuleModuleCategory>
{

    /**
     * Gets a new instance of this DAO.
     *
     * @return ModuleModuleCategoryDAO
     */
    public static ModuleModuleCategoryDAO get()
    {
        // Returns a new instance on every call; no shared instance is kept.
        return new ModuleModuleCategoryDAO();
    }

    /**
     * Constructor
     */
    private ModuleModuleCategoryDAO()
    {
        super(ModuleModuleCategory.class, "ModuleModuleCategory");
    }

    /**
     * Loads a list of {@link blackboard.portal.data.ModuleModuleCategory ModuleModuleCategory} associated with the {@link blackboard.portal.data.ModuleCategory
     * ModuleCategory} Id.
     *
     * @param categoryId the ModuleCategory Id
     * @return the list of {@link blackboard.portal.data.ModuleModuleCategory ModuleModuleCategory} associated with the ModuleCategory Id
     * @throws PersistenceRuntimeException
     */
    public List<ModuleModuleCategory> loadByCategoryId(final Id categoryId) throws PersistenceRuntimeException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        query.addWhere("CategoryId", categoryId);
        return getDAOSupport().loadList(query);
    }

    /**
     * Loads the {@link blackboard.portal.data.ModuleModuleCategory ModuleModuleCategory} associated with the {@link blackboard.portal.data.Module Module} Id.
     *
     * @param moduleId
     * @return the {@link blackboard.portal.data.ModuleModuleCategory ModuleModuleCategory} instance associated with the given {@link blackboard.portal.data.Module Module}
     * Id or null if not found
     * @throws PersistenceRuntimeException
     */
    public ModuleModuleCategory loadByModuleId(final Id moduleId) throws PersistenceRuntimeException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        query.addWhere("ModuleId", moduleId);
        try
        {
            // A module with no category is reported as null instead of as an exception.
            return getDAOSupport().load(query);
        }
        catch (KeyNotFoundException ke)
        {
            return null;
        }
    }


    /**
     * Deletes the {@link blackboard.portal.data.ModuleModuleCategory ModuleModuleCategory} associated with the {@link blackboard.portal.data.Module Module} Id.
     *
     * @param moduleId the {@link blackboard.portal.data.ModuleModuleCategory ModuleModuleCategory} associated with this {@link blackboard.portal.data.Module Module}
     */
    public void deleteByModuleId(Id moduleId)
    {
        DeleteQuery deleteByModuleId = new DeleteQuery(getDAOSupport().getMap());
        Criteria c = deleteByModuleId.getCriteria();
        c.add(c.createBuilder()
                .equal("ModuleId", moduleId));
        getDAOSupport().delete(deleteByModuleId);
    }

    /**
     * Loads the {@link blackboard.platform.module.CategorizedModuleBean CategorizedModuleBean} using the {@link blackboard.portal.data.Module Module} Id.
     * The ModuleCategory field of the CategorizedModuleBean may be null if no ModuleModuleCategory is associated with this Module Id.
     *
     * @param moduleId
     * @return the {@link blackboard.platform.module.CategorizedModuleBean CategorizedModuleBean} instance associated with the specified Module Id
     * @throws PersistenceRuntimeException
     */
    public CategorizedModuleBean loadModuleCategoryByModuleId(final Id moduleId) throws PersistenceRuntimeException
    {
        // The row list comes in join order: index 0 is the mmc row, 1 the module, 2 the category.
        // transformRow depends on this order.
        SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "mmc")
        {
            @Override
            protected Object transformRow(final List<Object> objects)
            {
                CategorizedModuleBean cmb = new CategorizedModuleBean();
                Module module = (Module) objects.get(1);
                ModuleCategory mc = (ModuleCategory) objects.get(2);
                cmb.setModule(module);
                if (mc != null)
                {
                    // Left unset when the left outer join finds no category, so the bean's
                    // category stays null.
                    cmb.setModuleCategory(mc);
                }
                return cmb;
            }
        };
        // A right outer join keeps the module even when it has no ModuleModuleCategory row.
        query.addJoin(SimpleJoinQuery.JoinType.RightOuter, ModuleDbMap.MAP, "m", "id", "ModuleId", true);
        query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, ModuleCategoryDAO.get().getMap(), "mc", "id", "CategoryId", true);
        // The filter is on the module's id column, which is never null, so the row that the right
        // outer join kept for a module with no mmc row stays in the result.
        query.getCriteria().add(query.getCriteria().createBuilder("m").equal("id", moduleId));
        getDAOSupport().execute(query);
        // The query is expected to produce a single bean. getResult returns the transformed row.
        return (CategorizedModuleBean) query.getResult();
    }
    
    /**
     * @param userId - the user for whom we want to get the module
     * @param entitlementUid - the entitlement uid
     * 
     *            This method loads a list of CategorizedModuleBeans, but looks for modules that the user can
     *            manage with the given entitlement.
     * @param searchText - optional text to filter results by
     * @return The list of CategorizedModuleBeans that match that criteria. 
     * @throws KeyNotFoundException  
     * @throws PersistenceException 
     *  
     */
    public List<CategorizedModuleBean> loadAllForUser(Id userId, String entitlementUid, String searchText) 
        throws KeyNotFoundException, PersistenceException
    {
        // A null category id makes isCategorySearch false, so modules from every category are
        // searched.
        return loadByCategoryIdForUser(null, false, userId, entitlementUid, searchText);
    }
    
    /**
     * @param userId - the user for whom we want to get the module
     * @param entitlementUid - the entitlement uid
     * 
     *            This method loads a list of CategorizedModuleBeans, but looks for modules that the user can
     *            manage with the given entitlement _and_ that are not assigned to a category.
     * @return The list of CategorizedModuleBeans that match that criteria. 
     * @throws PersistenceException 
     *  
     */
    public List<CategorizedModuleBean> loadAllUncategorizedForUser(Id userId, String entitlementUid)
        throws PersistenceException
    {
        // Passing uncategorized true restricts the search to modules with no category. No search
        // text filter is applied.
        return loadByCategoryIdForUser(null, true, userId, entitlementUid, null);
    }
    
    /**
     * @param categoryId - ModuleCategory object whose id we want to find modules for
     * @param userId     - User whose access we are checking
     * @param entitlementUid - the entitlement uid
     * 
     * This method loads a list of CategorizedModuleBeans, but looks for modules that the user can
     * manage with the given entitlement and that match the given category. 
     * @return The list of CategorizedModuleBeans that match that criteria. 
     * @throws PersistenceException 
     *  
     */
    public List<CategorizedModuleBean> loadByCategoryIdForUser(Id categoryId, Id userId, String entitlementUid)
        throws PersistenceException
    {
        return loadByCategoryIdForUser(categoryId, false, userId, entitlementUid, null);
    }
    
    /** 
     * private method containing functionality for other load methods
     * @throws PersistenceException 
     *  
     */
    @SuppressWarnings("unchecked")
    private List<CategorizedModuleBean> loadByCategoryIdForUser(Id categoryId, boolean uncategorized, 
        Id userId, String entitlementUid, String searchText) 
        throws PersistenceException
    {
        ExternalSelectQuery query =
            ExternalQueryFactory.getInstance().loadSelect("portal/module/loadUserManageableByEntitlementAndCategoryId");
        query.addMap(ModuleDbMap.MAP);
        query.addMap(ModuleCategoryDAO.get().getMap());
        // isValidPkId decides whether the category filter is used, so a null or unset id turns it
        // off instead of matching nothing.
        query.setVariable("isCategorySearch", Id.isValidPkId(categoryId));
        query.setVariable("uncategorized", uncategorized);
        query.setValue("categoryId", categoryId);
        query.setValue("userId", userId);
        // The entitlement uid is wrapped before binding; the false flag is passed through to
        // StringWrapper as given.
        query.setValue("entitlementUid", new StringWrapper(entitlementUid, false));
        // The search text is applied by the row transformer, not in the SQL. A null value is
        // passed through as it is.
        query.setRowTransformer(new ModuleDbLoaderImpl.ModuleRowTransformer(searchText));
        query.run();
        return new QueryLoader<CategorizedModuleBean>().getResults(query);
    
    }


    public DbObjectMap getMap()
    {
        // Built from the annotations on ModuleModuleCategory rather than from a hand-written map
        // like the other map classes.
        DbObjectMap map = AnnotationMappingFactory.getMap(ModuleModuleCategory.class);
        return map;
    }
}
