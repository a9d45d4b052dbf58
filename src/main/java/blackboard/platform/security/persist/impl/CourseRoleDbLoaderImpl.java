/*
 * Implements the checked-exception CourseRoleDbLoader API on top of CourseRoleDAO. Each method
 * gets the shared DAO through CourseRoleDAO.get(), binds the caller's Connection with
 * withConnection where an overload takes one, and runs the matching DAO query. A
 * PersistenceRuntimeException is translated in one of two ways: where the method declares
 * KeyNotFoundException and the exception reports one, its cause is rethrown unchanged; otherwise
 * it is wrapped in a PersistenceException. Overloads without a Connection pass null to the
 * Connection version, so both share one path.
 */
package blackboard.platform.security.persist.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads <code>CourseRole</code> objects from the database.
 *
 */
public class CourseRoleDbLoaderImpl extends NewBaseDbLoader<CourseRole> implements
        CourseRoleDbLoader
{
    @Override
    public CourseRole loadById(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadById(id, null);
    }

    @Override
    public CourseRole loadById(Id id, Connection con) throws KeyNotFoundException,
            PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().withConnection(con).loadById(id);
        }
        catch (PersistenceRuntimeException e)
        {
            // Rethrowing the cause hands callers the original KeyNotFoundException, which they can
            // catch apart from general database errors.
            if (e.getIsKeyNotFoundException())
                throw (KeyNotFoundException)e.getCause();
            else
                throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadByIds(List<Id> ids) throws KeyNotFoundException,
            PersistenceException
    {
        try
        {
            // This call does not go through withConnection, and there is no overload taking a
            // Connection. The same holds for the list queries below that call the DAO directly.
            return CourseRoleDAO.get().loadByIds(ids);
        }
        catch (PersistenceRuntimeException e)
        {
            if (e.getIsKeyNotFoundException())
                throw (KeyNotFoundException)e.getCause();
            else
                throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadAllInstructorRoles() throws PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().loadAllInstructorRoles();
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public CourseRole loadByIdentifier(String strIdentifier) throws KeyNotFoundException,
            PersistenceException
    {
        return loadByIdentifier(strIdentifier, null);
    }

    @Override
    public CourseRole loadByIdentifier(String strIdentifier, Connection con)
            throws KeyNotFoundException, PersistenceException
    {
        try
        {
            // Only PersistenceRuntimeException is caught here. A KeyNotFoundException thrown
            // directly by the DAO therefore propagates unchanged, while a runtime exception that
            // carries one is wrapped in PersistenceException rather than unwrapped.
            return CourseRoleDAO.get().withConnection(con).loadByIdentifier(strIdentifier);
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Both overloads are final and resolve the membership role to its identifier string, then
     * reuse loadByIdentifier. A null crsRole fails with a NullPointerException at getIdentifier.
     */
    @Override
    public final CourseRole loadByCourseRole(CourseMembership.Role crsRole)
            throws KeyNotFoundException, PersistenceException
    {
        return loadByCourseRole(crsRole, null);
    }

    @Override
    public final CourseRole loadByCourseRole(CourseMembership.Role crsRole, Connection con)
            throws KeyNotFoundException, PersistenceException
    {
        String strIdentifier = crsRole.getIdentifier();
        return loadByIdentifier(strIdentifier, con);
    }

    @Override
    public List<CourseRole> loadWithEntitlement(String uid) throws PersistenceException
    {
        return loadWithEntitlement(uid, null);
    }

    @Override
    public List<CourseRole> loadWithEntitlement(String uid, Connection con)
            throws PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().withConnection(con).loadWithEntitlement(uid);
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadAll() throws PersistenceException
    {
        return loadAll(null);
    }

    @Override
    public List<CourseRole> loadAll(Connection con) throws PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().withConnection(con).loadAll();
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadAllCourses() throws PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().loadAllCourses();
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadAllOrgs() throws PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().loadAllOrgs();
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadRemovable() throws PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().loadRemovable();
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadAllCustomCourseRoles() throws KeyNotFoundException,
            PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().loadAllCustomCourseRoles();
        }
        catch (PersistenceRuntimeException e)
        {
            if (e.getIsKeyNotFoundException())
                throw (KeyNotFoundException)e.getCause();
            else
                throw new PersistenceException(e);
        }
    }

    @Override
    public List<CourseRole> loadAllCustomOrgRoles() throws KeyNotFoundException,
            PersistenceException
    {
        try
        {
            return CourseRoleDAO.get().loadAllCustomOrgRoles();
        }
        catch (PersistenceRuntimeException e)
        {
            if (e.getIsKeyNotFoundException())
                throw (KeyNotFoundException)e.getCause();
            else
                throw new PersistenceException(e);
        }
    }

    @Override
    public long getNumberOfRoles() throws PersistenceException
    {
        try
        {
            // The DAO returns an int count, which is widened to the long that the interface
            // declares.
            return CourseRoleDAO.get().getNumberOfRoles();
        }
        catch (PersistenceRuntimeException e)
        {
            throw new PersistenceException(e);
        }
    }
}
