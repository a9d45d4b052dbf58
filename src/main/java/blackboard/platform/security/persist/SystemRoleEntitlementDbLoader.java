package blackboard.platform.security.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.RoleEntitlement;

import java.sql.Connection;
import java.util.List;

/**
 * Database loader for <code>RoleEntitlement</code> objects corresponding to system roles.
 *
 */
public interface SystemRoleEntitlementDbLoader extends Loader
{
    /**
     * Registration key for the factory. It must match the name the implementation is registered
     * under.
     */
    String TYPE = "SystemRoleEntitlementDbLoader";
    /**
     * Shared factory instance for system-role entitlements. It is kept apart from the course-role
     * loader.
     */
    DbLoaderFactory<SystemRoleEntitlementDbLoader> Default = DbLoaderFactory.newInstance(SystemRoleEntitlementDbLoader.class, TYPE);

    /**
     * Load the role entitlement with the given id
     */
    RoleEntitlement loadById(Id id) throws PersistenceException;

    /**
     * Same lookup on the caller's connection. Null lets the loader choose its own.
     */
    RoleEntitlement loadById(Id id, Connection con) throws PersistenceException;

    /**
     * Load the list of role entitlements for the given role. Role is found by its identifier string.
     *
     * @param roleIdStr The role identifier
     *
     * @return All role entitlements for the role.
     */
    List<RoleEntitlement> loadByRoleIdentifier(String roleIdStr) throws PersistenceException;

    /**
     * Same as the one-argument form, run on con.
     */
    List<RoleEntitlement> loadByRoleIdentifier(String roleIdStr, Connection con)
            throws PersistenceException;

    /**
     * Load the role entitlement matching the given role and entitlement identifiers.
     *
     * @param roleIdStr
     * @param entIdStr
     *
     * @return The role entitlement if found, null otherwise.
     */
    RoleEntitlement loadByRoleIdentifierAndEntitlement(String roleIdStr, String entIdStr)
            throws PersistenceException;

    /**
     * Same as the two-argument form, run on con. It returns null when no row matches.
     */
    RoleEntitlement loadByRoleIdentifierAndEntitlement(String roleIdStr, String entIdStr,
            Connection con) throws PersistenceException;

    /**
     * Load the role entitlement matching the given entitlement and all the roles
     *
     * @param entId
     *
     * @return The role entitlements if found, null otherwise.
     */
    List<RoleEntitlement> loadByEntitlementId(String entId) throws PersistenceException;

    /**
     * Same as the one-argument form, run on con.
     */
    List<RoleEntitlement> loadByEntitlementId(String entId, Connection con)
            throws PersistenceException;
}
