/*
 * Loads, saves, lists by user and deletes external course records by passing each call to the
 * ExternalCourseDAO instance.
 */
package blackboard.platform.course.impl;

import blackboard.data.course.ExternalCourse;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.ExternalCourseDAO;
import blackboard.platform.course.ExternalCourseManager;

import java.util.List;

public class ExternalCourseManagerImpl implements ExternalCourseManager {

	@Override
	public ExternalCourse getExternalCourse(Id externalCourseId)
			throws KeyNotFoundException, PersistenceRuntimeException {
		return ExternalCourseDAO.get().loadById(externalCourseId);
	}

	@Override
	public void persistExternalCourse(ExternalCourse externalCourse) {
		ExternalCourseDAO.get().persist(externalCourse);
	}

	@Override
	public List<ExternalCourse> getExternalCoursesForUser(Id userId) {
		return ExternalCourseDAO.get().loadExternalCoursesByUserId(userId);
	}

	@Override
	public void removeExternalCourse(Id externalCourseId)
			throws PersistenceRuntimeException, KeyNotFoundException {
		// Invalid ids, including null, are rejected with KeyNotFoundException before any delete is
		// attempted.
		if(!Id.isValidPkId(externalCourseId)) {
			// The message uses the literal "null" so the null case does not throw a
			// NullPointerException.
			String idValue = null == externalCourseId ? "null" : externalCourseId.getExternalString();
			throw new KeyNotFoundException("Invalid ExternalCourseId specified, value of " + idValue);
		}

		ExternalCourseDAO.get().deleteById(externalCourseId);
	}


}
