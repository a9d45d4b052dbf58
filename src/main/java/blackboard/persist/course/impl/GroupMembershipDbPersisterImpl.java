/*
 * Saves and deletes group memberships through GroupMembershipDAO and, after each successful
 * change, calls _pm.refreshLoader for the loader named GroupMembershipDbLoader. The
 * single-argument methods forward with a null connection, and the two-argument forms never pass
 * the connection on. The DAO signals failure with the unchecked PersistenceRuntimeException, which
 * each method turns into the checked exceptions its signature declares.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupMembershipDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

public class GroupMembershipDbPersisterImpl extends NewBaseDbPersister<GroupMembership> implements GroupMembershipDbPersister
{

    /**
     * Persists a group membership.
     *
     * @param obj the group membership to persist
     * @throws blackboard.data.ValidationException
     * @throws blackboard.persist.PersistenceException
     */
    @Override
    public void persist(GroupMembership obj) throws ValidationException, PersistenceException
    {
        persist(obj, null);
    }

    /**
     * Persists a group membership; the connection is not used.
     *
     * @param obj the group membership to persist
     * @param con ignored
     * @throws blackboard.data.ValidationException
     * @throws blackboard.persist.PersistenceException
     */
    @Override
    public void persist(GroupMembership obj, Connection con) throws ValidationException, PersistenceException
    {
        try
        {
            GroupMembershipDAO.get().persist(obj);
            // Runs only when the DAO call returns normally, so a failed persist leaves the loader
            // unrefreshed.
            notifyCache();
        }catch(PersistenceRuntimeException pre)
        {
            // Unlike deleteById, this uses the conversion that can also yield ValidationException,
            // which persist declares.
            pre.convertToCheckedPEorVE();
        }
    }

    @Override
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
    {
        deleteById(id, null);
    }

    @Override
    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        try
        {
            GroupMembershipDAO.get().deleteById(id);
            notifyCache();
        }catch(PersistenceRuntimeException pre)
        {
            pre.convertToCheckedPE();
        }
    }

    private void notifyCache() throws PersistenceException
    {
        // The loader is named by a string, so this must match the name it is registered under.
        _pm.refreshLoader("GroupMembershipDbLoader");
    }

}
