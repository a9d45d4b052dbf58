/*
 * Saves and deletes course roles through CourseRoleDAO. After each successful change it clears the
 * context role cache held by CourseMembership.Role, so the cache does not keep roles from before
 * that change. The no-Connection overloads pass null to the Connection versions. Runtime
 * persistence errors are rethrown as the checked ValidationException or KeyNotFoundException they
 * carry, or wrapped in PersistenceException otherwise.
 */
package blackboard.platform.security.persist.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbPersister;

import java.sql.Connection;

public class CourseRoleDbPersisterImpl extends NewBaseDbPersister<CourseRole> implements
        CourseRoleDbPersister
{
    @Override
    public void persist(CourseRole target) throws ValidationException, PersistenceException
    {
        persist(target, null);
    }

    @Override
    public void persist(CourseRole target, Connection con) throws ValidationException,
            PersistenceException
    {
        try
        {
            CourseRoleDAO.get().withConnection(con).persist(target);
            // The cache is cleared only after the DAO call returns normally; if persist throws,
            // the cache is left as it was.
            CourseMembership.Role.clearContextRoleCache();
        }
        catch (PersistenceRuntimeException e)
        {
            // A validation failure reaches the caller as its original ValidationException cause,
            // not as a wrapper.
            if (e.getIsValidationException())
                throw (ValidationException)e.getCause();
            else
                throw new PersistenceException(e);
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
            CourseRoleDAO.get().withConnection(con).deleteById(id);
            // Same order as in persist: a failed delete skips the cache clear.
            CourseMembership.Role.clearContextRoleCache();
        }
        catch (PersistenceRuntimeException e)
        {
            if (e.getIsKeyNotFoundException())
                throw (KeyNotFoundException)e.getCause();
            else
                throw new PersistenceException(e);
        }
    }
}
