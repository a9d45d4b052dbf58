package blackboard.persist.category;

import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Reads organization category memberships. Unlike the category loaders it extends Loader rather
 * than CachingLoader, so no cache flag is offered.
 */
public interface OrganizationCategoryMembershipDbLoader extends Loader
{
    /**
     * Type for implementer
     */
    public static final String TYPE = BbOrganizationCategoryMembership.class.getSimpleName() + "DbLoader";

    /**
     * Callers obtain the loader through this factory. TYPE evaluates to
     * "BbOrganizationCategoryMembershipDbLoader", and renaming the data class changes that key.
     */
    public static final DbLoaderFactory<OrganizationCategoryMembershipDbLoader> Default = DbLoaderFactory
            .newInstance(OrganizationCategoryMembershipDbLoader.class, OrganizationCategoryMembershipDbLoader.TYPE);

    /**
     * Load an organization category membership by id
     * @param id
     * @return a hit if found
     * @throws KeyNotFoundException if no membership was found
     * @throws PersistenceException if a database error occurred
     */
    public BbOrganizationCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * Load organization category memberships from an organization
     * @param courseId
     * @return a hit if found
     * @throws KeyNotFoundException if no category was found
     * @throws PersistenceException if a database error occurred
     */
    public List<BbOrganizationCategoryMembership> loadByOrganizationId(Id courseId) throws KeyNotFoundException,
            PersistenceException;

    /**
     * get a membership by course and category
     * @param courseId
     * @param categoryId
     * @return membership
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public BbOrganizationCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId)
            throws KeyNotFoundException, PersistenceException;

    /**
     * get membership by batch uid within a Connection
     * @param batchUID the batch UID to lookup
     * @param connection the Connection to use
     * @return the found BbOrganizationCategoryMembership
     * @throws KeyNotFoundException if the membership could not be found
     * @throws PersistenceException if there is a database exception
     */
    public BbOrganizationCategoryMembership loadByBatchUID(String batchUID, Connection connection)
            throws KeyNotFoundException, PersistenceException;

    /**
     * get membership by batch uid
     * @param batchUID the batch UID to lookup
     * @return the found BbOrganizationCategoryMembership
     * @throws KeyNotFoundException if the membership could not be found
     * @throws PersistenceException if there is a database exception
     */
    public BbOrganizationCategoryMembership loadByBatchUID(String batchUID) throws KeyNotFoundException,
            PersistenceException;
}
