package blackboard.platform.security.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.RoleEntitlement;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

/**
 * Database loader for <code>RoleEntitlement</code> objects corresponding to course roles.
 *
 */
public interface CourseRoleEntitlementDbLoader extends Loader
{
    /**
     * Registration key for the factory. It must match the name the implementation is registered
     * under.
     */
    String TYPE = "CourseRoleEntitlementDbLoader";
    /**
     * Shared factory instance that resolves the implementation registered under TYPE.
     */
    DbLoaderFactory<CourseRoleEntitlementDbLoader> Default = DbLoaderFactory.newInstance(CourseRoleEntitlementDbLoader.class, TYPE);

    /**
     * Load the role entitlement with the given id
     */
    RoleEntitlement loadById(Id id) throws PersistenceException;

    /**
     * Same lookup on the caller's connection. Null lets the loader choose its own.
     */
    RoleEntitlement loadById(Id id, Connection con) throws PersistenceException;

    /**
     * Load the list of role entitlements for the given role. Role is found by its identifier string... note that the
     * identifiers are actually stored in a separate table in the DB and are not a property of the CourseRole object.
     *
     * @see blackboard.platform.security.CourseRole#getIdentifier()
     *
     * @param roleIdStr Same as {@link blackboard.platform.security.CourseRole#getIdentifier()}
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
     * Load the role entitlement matching the given crsRole and entitlement identifiers.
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

    /**
     * Load the role entitlement matching the given entitlement ids and all the roles
     *
     * @param ents
     *
     * @return The role entitlements if found, null otherwise.
     */
    List<RoleEntitlement> loadByEntitlementIds(Set<String> ents) throws PersistenceException;

    /**
     * Same as the one-argument form, run on con. It covers every id in ents in one call.
     */
    List<RoleEntitlement> loadByEntitlementIds(Set<String> ents, Connection con)
            throws PersistenceException;
}
