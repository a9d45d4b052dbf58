package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.CourseRole;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for CourseRole rows. Each method taking a Connection runs on that connection, and the
 * overload without one passes null so the DAO picks its own connection.
 */
public interface CourseRoleDbLoader extends Loader
{
    /**
     * Registration key for the factory. It must match the name the implementation is registered
     * under.
     */
    String TYPE = "CourseRoleDbLoader";
    /**
     * Shared factory instance that resolves the implementation registered under TYPE. Callers go
     * through Default rather than constructing an implementation.
     */
    DbLoaderFactory<CourseRoleDbLoader> Default = DbLoaderFactory.newInstance(CourseRoleDbLoader.class, TYPE);

    /**
     * Throws KeyNotFoundException when no role has this id.
     */
    CourseRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * A null con makes the DAO use its own connection. A non-null one lets the load join the
     * caller's transaction.
     */
    CourseRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

    /**
     * Loads a list of <code>CourseRole</code> objects from the id list.
     *
     * @param ids The ids.
     *
     * @return Returns all <code>CourseRole</code> objects associated with the given ids.
     *
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    List<CourseRole> loadByIds(List<Id> ids) throws KeyNotFoundException, PersistenceException;

    /**
     * Loads a CourseRole object given its identifer string.
     *
     * @param strIdentifier The identifer for the <code>CourseRole</code> object
     *
     * @return The role
     *
     * @throws KeyNotFoundException Thrown if the course role identifier could not be found
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    CourseRole loadByIdentifier(String strIdentifier) throws KeyNotFoundException,
            PersistenceException;

    /**
     * In the implementation, a missing identifier reaches the caller wrapped in
     * PersistenceException rather than as KeyNotFoundException.
     */
    CourseRole loadByIdentifier(String strIdentifier, Connection con) throws KeyNotFoundException,
            PersistenceException;

    /**
     * Loads all instructor roles
     * 
     * @return List<CourseRole>
     * @throws PersistenceException
     */
    List<CourseRole> loadAllInstructorRoles() throws PersistenceException;

    /**
     * Finds the object in <code>CourseRole</code> table referenced by the given role.
     *
     * @param crsRole The course role
     *
     * @return The role
     *
     * @throws KeyNotFoundException Thrown if a row in <code>CourseRole</code> with identifier equal to
     *                              <code>crsRole</code> is not found in the table (or details could not be loaded)
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    CourseRole loadByCourseRole(CourseMembership.Role crsRole) throws KeyNotFoundException,
            PersistenceException;

    /**
     * Resolves the membership role to its identifier string and looks that up, so crsRole must not
     * be null.
     */
    CourseRole loadByCourseRole(CourseMembership.Role crsRole, Connection con)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Return CourseRoles that have the given entitlement.
     *
     * @param uid The entitlement uid
     *
     * @return Returns all <code>CourseRole</code> objects associated with the given entitlement id string.
     *
     * @throws PersistenceException
     */
    List<CourseRole> loadWithEntitlement(String uid) throws PersistenceException;

    /**
     * Roles come back ordered by their identifier. An unknown uid gives an empty list.
     */
    List<CourseRole> loadWithEntitlement(String uid, Connection con) throws PersistenceException;

    /**
     * @return A <code>List&lt;CourseRole&gt;</code> that contains all <code>CourseRole</code> objects in the table
     *
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    List<CourseRole> loadAll() throws PersistenceException;

    /**
     * Same as loadAll() but on the given connection. A null con falls back to the DAO's own
     * connection.
     */
    List<CourseRole> loadAll(Connection con) throws PersistenceException;

    /**
     * Returns all CourseRoles available to courses (<code>RoleAvailability.Course</code> and
     * <code>RoleAvailability.Both</code>)
     *
     * @return A <code>List&lt;CourseRole&gt;</code> that contains all course-related
     *         roles
     *
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    List<CourseRole> loadAllCourses() throws PersistenceException;

    /**
     * Returns all CourseRoles available to organizations (<code>RoleAvailability.Organization</code> and
     * <code>RoleAvailability.Both</code>)
     *
     * @return A <code>List&lt;CourseRole&gt;</code> that contains all organization-related
     *         roles
     *
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    List<CourseRole> loadAllOrgs() throws PersistenceException;

    /**
     * Returns all CourseRoles whose <code>IsRemovable</code> property is true.
     * See {@link #loadAllCourses()} {@link #loadAllOrgs()} if you need to 
     * filter on role availability.
     *
     * @return A <code>List&lt;CourseRole&gt;</code> that contains all removable
     *         roles
     *
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    List<CourseRole> loadRemovable() throws PersistenceException;

    /**
     * Loads all custom user-definable course-related roles
     *
     * @return A <code>List&lt;CourseRole&gt;</code> that contains all course roles
     *
     * @throws KeyNotFoundException
     * @throws PersistenceException Thrown to indicate that there was a database error
     *
     */
    List<CourseRole> loadAllCustomCourseRoles() throws KeyNotFoundException, PersistenceException;

    /**
     * Loads all custom user-definable organization-related roles
     *
     * @return A <code>List&lt;CourseRole&gt;</code> that contains all organization roles
     *
     * @throws KeyNotFoundException
     * @throws PersistenceException Thrown to indicate that there was a database error
     */
    List<CourseRole> loadAllCustomOrgRoles() throws KeyNotFoundException, PersistenceException;

    /**
     * Get the number of course roles in the system
     *
     * @return the number of roles
     */
    long getNumberOfRoles() throws PersistenceException;
}
