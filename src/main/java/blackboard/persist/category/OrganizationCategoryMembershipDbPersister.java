package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes organization category memberships. Every operation has a form that takes a
 * Connection, so several writes can share one transaction. The forms without one leave connection
 * handling to the implementation.
 */
public interface OrganizationCategoryMembershipDbPersister extends Persister
{

    /**
     * TYPE evaluates to "BbOrganizationCategoryMembershipDbPersister". Its suffix keeps it apart
     * from the membership loader's key built from the same class.
     */
    public static final String TYPE = BbOrganizationCategoryMembership.class.getSimpleName() + "DbPersister";

    /**
     * Callers obtain the persister through this factory rather than naming an implementation.
     */
    public static final DbPersisterFactory<OrganizationCategoryMembershipDbPersister> Default = DbPersisterFactory
            .newInstance(OrganizationCategoryMembershipDbPersister.class, OrganizationCategoryMembershipDbPersister.TYPE);

    /**
     * Persists an object to the database without specifying a connection
     * @param bb object to persist.
     * @throws ValidationException if the object fails to validate
     * @throws PersistenceException if the object is unable to be saved
     */
    public void persist(BbOrganizationCategoryMembership bb) throws ValidationException, PersistenceException;

    /**
     * Persist an object to the database with a specific connection
     * @param bb The object to save
     * @param c The connection to use to perform the save
     * @throws ValidationException if the object fails to validate
     * @throws PersistenceException if the object is unable to be saved
     */
    public void persist(BbOrganizationCategoryMembership bb, Connection c) throws ValidationException,
            PersistenceException;

    /**
     * Delete an organization category membership by Id
     * @param id
     * @throws KeyNotFoundException if the id is not known
     * @throws PersistenceException if a failure occurs while accessing the database
     */
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * Delete an organization category membership by Id
     * @param id
     * @param connection connection to use for operation
     * @throws KeyNotFoundException A category membership could not be located in the database
     * @throws PersistenceException if a failure occurs while accessing the database
     */
    public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

    /**
     * Delete an organization category membership by Batch UID
     * @param cmUID
     * @throws KeyNotFoundException if the id is not known
     * @throws PersistenceException if a failure occurs while accessing the database
     */
    public void deleteByBatchUID(String cmUID) throws KeyNotFoundException, PersistenceException;

    /**
     * Delete an organization category membership by batch uid
     * @param cmUID batch uid to look up
     * @param connection connection to use for operation
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteByBatchUID(String cmUID, Connection connection) throws KeyNotFoundException,
            PersistenceException;

}
