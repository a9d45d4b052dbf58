/*
 * Thin delegation from the enroll request manager interface to the DAO. Requests are found and
 * deleted by the pair of course id and user id, or loaded by their own id, and saved through the
 * DAO's persist.
 */
package blackboard.platform.course.impl;

import blackboard.data.course.EnrollRequest;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.EnrollRequestDAO;
import blackboard.platform.course.EnrollRequestManager;

public class EnrollRequestManagerImpl implements EnrollRequestManager
{
    /**
     * One DAO instance is shared by all instances of this manager.
     */
    private static final EnrollRequestDAO enrollRequestDAO = new EnrollRequestDAO();

    /* (non-Javadoc)
     * @see blackboard.platform.course.EnrollRequestManager#loadByCourseIdUserId(blackboard.persist.Id, blackboard.persist.Id)
     */
    @Override
    public EnrollRequest loadByCourseIdUserId(Id courseId, Id userId) throws PersistenceRuntimeException
    {
        return enrollRequestDAO.loadByCourseIdUserId(courseId, userId);
    }

    @Override
    public EnrollRequest loadById(Id enrollRequestId) throws PersistenceRuntimeException, KeyNotFoundException {
        return enrollRequestDAO.loadById(enrollRequestId);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.course.EnrollRequestManager#save(blackboard.data.course.EnrollRequest)
     */
    @Override
    public void save(EnrollRequest enrollRequest) throws PersistenceRuntimeException
    {
    	enrollRequestDAO.persist(enrollRequest);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.course.EnrollRequestManager#delete(blackboard.persist.Id, blackboard.persist.Id)
     */
    @Override
    public void delete(Id courseId, Id userId) throws PersistenceRuntimeException
    {
        // Deletion is keyed by the course and user pair, not by the request's own id.
        enrollRequestDAO.deleteByCourseIdUserId(courseId, userId);
    }
}
