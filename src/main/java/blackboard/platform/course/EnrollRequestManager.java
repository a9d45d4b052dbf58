/*
 * Declares how enrollment requests are loaded, saved and deleted, keyed either by their own id or
 * by the pair of course id and user id.
 */
package blackboard.platform.course;

import blackboard.data.course.EnrollRequest;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * Contract of {@link blackboard.platform.course.impl.EnrollRequestManagerImpl}.
 */
public interface EnrollRequestManager
{
  public EnrollRequest loadByCourseIdUserId(Id courseId, Id userId) throws PersistenceRuntimeException;

  /**
   * Unlike the course-and-user lookup, this one also declares KeyNotFoundException.
   */
  public EnrollRequest loadById(Id enrollRequestId) throws PersistenceRuntimeException, KeyNotFoundException;

  public void save(EnrollRequest enrollRequest) throws PersistenceRuntimeException;

  /**
   * Deletion is addressed by course and user, not by request id.
   */
  public void delete(Id courseId, Id userId) throws PersistenceRuntimeException;
}
