/*
 * Runs the SQL for course roles. One memoized CourseRoleDAO builds select, count, insert-procedure
 * and delete-procedure queries against CourseRoleDbMap.MAP and hands them to the DAO support
 * object. A private query class joins roles to their entitlements. Property names used in the
 * criteria, such as "IsRemovable" and "CourseOrgFlag", must match the mappings declared in
 * CourseRoleDbMap. The loader and persister implementations reach this class only through get(),
 * often chained with withConnection, and turn its runtime exceptions into checked ones.
 */
package blackboard.platform.security.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.security.CourseRole;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class CourseRoleDAO extends SimpleDAO<CourseRole>
{
    /**
     * Guava's memoize calls the inner get once and returns that same instance on every later call,
     * so all callers share one DAO. The private constructor keeps other code from creating a
     * second one.
     */
    private static final Supplier<CourseRoleDAO> DAO_SUPPLIER =
            Suppliers.memoize(new Supplier<CourseRoleDAO>()
            {
                @Override
                public CourseRoleDAO get()
                {
                    return new CourseRoleDAO();
                }
            });

    public static CourseRoleDAO get()
    {
        return DAO_SUPPLIER.get();
    }

    private CourseRoleDAO()
    {
        // Passes CourseRole and CourseRoleDbMap.MAP to SimpleDAO, so the inherited loadById,
        // loadByIds and loadAll used by the loader read through the same column map as the queries
        // below.
        super(CourseRole.class, CourseRoleDbMap.MAP, Optional.absent());

        getDAOSupport().setPermissionTarget("CourseRole");
    }

    public List<CourseRole> loadAllInstructorRoles() throws PersistenceRuntimeException
    {

        SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        // The criterion names the property from CourseRoleDbMap, not the column; it matches rows
        // whose act_as_instructor_ind is true.
        q.getCriteria().add(q.getCriteria().equal("IsActAsInstructor", true));
        q.setCacheable(true);
        return getDAOSupport().loadList(q);
    }

    public CourseRole loadByIdentifier(String strIdentifier) throws KeyNotFoundException, PersistenceRuntimeException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        // Filters on the Identifier property, which CourseRoleDbMap maps to the course_role
        // column.
        query.addWhere("Identifier", strIdentifier);
        query.setCacheable(true);

        return getDAOSupport().load(query);
    }

    public List<CourseRole> loadWithEntitlement(String uid) throws PersistenceRuntimeException
    {
        LoadWithEntitlementQuery query = new LoadWithEntitlementQuery(uid);

        return getDAOSupport().loadList(query);
    }

    public List<CourseRole> loadAllCourses() throws PersistenceRuntimeException
    {
        // Both is included because a role available to courses and organizations alike also counts
        // as a course role; loadAllOrgs mirrors this with Organization.
        Object[] types = { CourseRole.RoleAvailability.Both, CourseRole.RoleAvailability.Course };
        SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));
        q.setCacheable(true);

        return getDAOSupport().loadList(q);
    }

    public List<CourseRole> loadAllOrgs() throws PersistenceRuntimeException
    {
        Object[] types = { CourseRole.RoleAvailability.Both, CourseRole.RoleAvailability.Organization };
        SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));
        q.setCacheable(true);

        return getDAOSupport().loadList(q);
    }

    public List<CourseRole> loadRemovable() throws PersistenceRuntimeException
    {
        SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        // Only the removable flag is checked, so the result mixes course and organization roles.
        q.addWhere("IsRemovable", true);
        q.setCacheable(true);

        return getDAOSupport().loadList(q);
    }

    public List<CourseRole> loadAllCustomCourseRoles() throws PersistenceRuntimeException
    {

        Object[] types = { CourseRole.RoleAvailability.Both, CourseRole.RoleAvailability.Course };
        SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        // Custom course roles are those that are removable and also available to courses (Course
        // or Both).
        q.getCriteria().add(q.getCriteria().equal("IsRemovable", true));
        q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));
        q.setCacheable(true);

        return getDAOSupport().loadList(q);
    }

    public List<CourseRole> loadAllCustomOrgRoles() throws PersistenceRuntimeException
    {

        Object[] types = { CourseRole.RoleAvailability.Both, CourseRole.RoleAvailability.Organization };
        SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
        // Same filter as loadAllCustomCourseRoles but with Organization in place of Course; the
        // removable condition is added through addWhere here.
        q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));
        q.addWhere("IsRemovable", true);
        q.setCacheable(true);

        return getDAOSupport().loadList(q);
    }

    public int getNumberOfRoles() throws PersistenceRuntimeException
    {
        // Counts every row of course_roles, with "c" as the table alias, and loadResult reads the
        // single count as an Integer.
        SimpleCountQuery countQuery = new SimpleCountQuery(CourseRoleDbMap.MAP, "c");
        try
        {
            return getDAOSupport().loadResult(countQuery, Integer.class);
        }
        catch (KeyNotFoundException e)
        {
            // The count call declares KeyNotFoundException, so it is wrapped to keep this method's
            // signature limited to the runtime exception.
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void persist(CourseRole target) throws PersistenceRuntimeException
    {
        // A role saved without a sort order gets the row count read before the insert. For
        // example, with 12 roles stored, the new role gets sort order 12. An order supplied by the
        // caller is kept.
        if (target.getSortOrder() == null)
        {
            target.setSortOrder(getNumberOfRoles());
        }
        // The insert query is built from the map and the target's property values.
        Query insertQuery = new InsertProcedureQuery(CourseRoleDbMap.MAP, target);
        getDAOSupport().persist(target, insertQuery);
    }

    @Override
    public void deleteById(Id id) throws PersistenceRuntimeException
    {
        // The role's id is bound as the procedure's "id" parameter.
        DeleteProcedureQuery deleteQuery = new DeleteProcedureQuery(CourseRoleDbMap.MAP);
        deleteQuery.addParameter("id", id);
        getDAOSupport().delete(id, deleteQuery);
    }

    @Override
    public CourseRoleDAO withConnection(Connection con)
    {
        // Narrows the inherited return type so that CourseRole-specific methods can be chained
        // after withConnection.
        return (CourseRoleDAO)super.withConnection(con);
    }

    /**
     * Selects the roles that hold one entitlement by joining course_roles to the course role
     * entitlement table.
     */
    private static class LoadWithEntitlementQuery extends UnmarshallSelectQuery
    {
        final String _uid;

        protected LoadWithEntitlementQuery(String uid)
        {
            this._uid = uid;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller()
        {
            // The alias "cr" matches the alias of the select column list in prepareStatement, so
            // the column names the unmarshaller reads line up with that list.
            DbBbObjectMapUnmarshaller um =
                    new DbBbObjectMapUnmarshaller(CourseRoleDbMap.MAP, "cr");
            return um;
        }

        @Override
        @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Strings come from our internal framework")
        protected Statement prepareStatement(Connection con) throws SQLException
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + CourseRoleDbMap.MAP.getSelectColumnListSql("cr"));
            sql.append(" FROM " + CourseRoleDbMap.MAP.getTableName() + " cr,");
            sql.append("      " + CourseRoleEntitlementDbMap.MAP.getTableName() + " cre");
            // Roles and entitlements are joined on the role identifier string, not on pk1. A role
            // appears once for each matching entitlement row, and results are ordered by
            // identifier.
            sql.append(" WHERE cr.course_role = cre.course_role");
            sql.append("   AND cre.entitlement_uid = ?");
            sql.append(" ORDER BY cr.course_role");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // The uid is bound as a parameter, not concatenated into the SQL; only table and
            // column names come from the maps.
            DbUtil.setString(stmt, 1, _uid);

            return stmt;
        }
    }
}
