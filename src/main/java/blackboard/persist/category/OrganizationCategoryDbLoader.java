package blackboard.persist.category;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Organization counterpart of CourseCategoryDbLoader. It also extends CachingLoader, but its
 * boolean overloads do not mean the same things.
 */
public interface OrganizationCategoryDbLoader extends CachingLoader
{

    /**
     * TYPE evaluates to "BbOrganizationCategoryDbLoader", the key the Default factory passes on.
     */
    public static final String TYPE = BbOrganizationCategory.class.getSimpleName() + "DbLoader";

    public static final DbLoaderFactory<OrganizationCategoryDbLoader> Default = DbLoaderFactory
            .newInstance(OrganizationCategoryDbLoader.class, OrganizationCategoryDbLoader.TYPE);

    public abstract BbOrganizationCategory loadById(Id categoryId) throws KeyNotFoundException, PersistenceException;

    /**
     * Same lookup as loadById(Id), run on the caller's connection so it can take part in that
     * connection's transaction.
     */
    public abstract BbOrganizationCategory loadById(Id categoryId, Connection connection) throws KeyNotFoundException,
            PersistenceException;

    /**
     * favorCache plays the role that useCache plays in the course loader: it decides whether a
     * cached instance may answer.
     */
    public abstract BbOrganizationCategory loadById(Id categoryId, Connection connection, boolean favorCache)
            throws KeyNotFoundException, PersistenceException;

    public abstract BbOrganizationCategory loadByBatchUid(String batchUid) throws KeyNotFoundException,
            PersistenceException;

    public abstract List<BbOrganizationCategory> loadAll() throws PersistenceException;

    /**
     * @see OrganizationCategoryDbLoader#loadAll()
     * @param connection
     * @return
     * @throws PersistenceException
     */
    public abstract List<BbOrganizationCategory> loadAll(Connection connection) throws PersistenceException;

    /**
     * Takes parentId where the course loader's parameter is called categoryId. The form below runs
     * on the caller's connection.
     */
    public abstract List<BbOrganizationCategory> loadFrontPageDisplayCategories(Id parentId)
            throws PersistenceException;

    public abstract List<BbOrganizationCategory> loadFrontPageDisplayCategories(Id parentId, Connection connection)
            throws PersistenceException;

    public abstract List<BbOrganizationCategory> loadRootCategories() throws PersistenceException;

    /**
     * This flag is doAlphaSortEachLevel, not a hidden-category switch as in
     * CourseCategoryDbLoader. Check what callers expect before moving code between the two
     * loaders.
     */
    public abstract List<BbOrganizationCategory> loadRootCategories(boolean doAlphaSortEachLevel)
            throws PersistenceException;

    public abstract List<BbOrganizationCategory> loadChildren(Id parentId) throws PersistenceException;

    /**
     * Same sorting flag as loadRootCategories(boolean), applied to one parent's children.
     */
    public abstract List<BbOrganizationCategory> loadChildren(Id parentId, boolean doAlphaSortEachLevel)
            throws PersistenceException;

    /**
     * The result depends on the organization as well as on the parent category, unlike
     * loadChildren.
     */
    public abstract List<BbOrganizationCategory> loadAllowedChildren(Id orgId, Id parentId) throws PersistenceException;

    public abstract List<BbOrganizationCategory> loadAllowedChildren(Id orgId, Id parentId, Connection connection)
            throws PersistenceException;

    /**
     * Load the "path" absolute child->parent->parent->..->root path
     * @param categoryId Id of organization category to get a path for
     * @return A list of parent categories
     * @throws PersistenceException 
     */
    public List<BbOrganizationCategory> loadPath(Id categoryId) throws PersistenceException;
    
    /**
     * Load the "path" absolute child->parent->parent->..->root path
     * @param categoryId Id of organization category to get a path for
     * @param connection 
     * @return A list of parent categories
     * @throws PersistenceException 
     */
    public List<BbOrganizationCategory> loadPath(Id categoryId, Connection connection) throws PersistenceException;
    
    /**
     * Load the "path" absolute child->parent->parent->..->root path
     * @param categoryId Id of organization category to get a path for
     * @param connection
     * @param hiddenAndVisible boolean in order to decide if hidden categories should be included in the resultset
     * @return A list of parent categories
     * @throws PersistenceException 
     */
    public List<BbOrganizationCategory> loadPath(Id categoryId, Connection connection, boolean hiddenAndVisible) throws PersistenceException;
}
