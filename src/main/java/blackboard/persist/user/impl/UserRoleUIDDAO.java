package blackboard.persist.user.impl;

import blackboard.data.user.UserRoleUID;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * DAO for the {@link UserRoleUID} table
 */
public class UserRoleUIDDAO extends SimpleDAO<UserRoleUID>
{
    /**
     * The raw Class cast fits UserRoleUID.class to the generic super constructor, and the
     * unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    public UserRoleUIDDAO()
    {
        super((Class) UserRoleUID.class);
    }

    /**
     * Deletes every UID row whose userRolesId matches, so it is safe to call when no row exists.
     */
    public void deleteByUserRolesId (Id userRolesId)
    {
        DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
        query.getCriteria().add(query.getCriteria().equal("userRolesId", userRolesId));
        getDAOSupport().delete(query);
    }

    /**
     * Load a uid based on an Id from the user roles table.
     *
     * @param membershipId The user role Id.
     *
     * @return The UserRoleUID for this Id.
     */
    public UserRoleUID loadByUserRolesId(Id membershipId) throws Exception
    {
        // Selects by the user role id using the "uruid" alias. The result is whatever
        // getDAOSupport().load returns for that query.
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "uruid");
        query.addWhere("userRolesId", membershipId);
        return getDAOSupport().load(query);
    }

}
