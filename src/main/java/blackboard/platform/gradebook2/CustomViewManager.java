package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * CustomView persistence
 * 
 */
public interface CustomViewManager {

	/**
	 * return customviews configured for a course and user
	 * 
	 * @param courseId
	 *            course which these views belong to
	 * @param userId
	 *            userId of the manager
	 * @return all views
	 */
	List<GradebookCustomView> getCustomViews(Id courseId, long userId) throws BbSecurityException;

	/**
	 * Loads one view by id, throwing KeyNotFoundException when no view has that id.
	 */
	GradebookCustomView getCustomView(Id customViewId) throws KeyNotFoundException, PersistenceRuntimeException,
			BbSecurityException;

	@Transaction
	void createCustomView(GradebookCustomView customView) throws BbSecurityException;

	@Transaction
	void removeCustomView(Id customViewId) throws BbSecurityException;

	void setFavoriteCustomView(Id customViewId, boolean isFavorite) throws BbSecurityException;

	List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException;

	/**
	 * Runs in a transaction so the default view for this instructor and course is changed as a
	 * single unit.
	 */
	@Transaction
	void updateDefaultView(final Id instructorId, final Id courseId, final Id viewIdToUse) throws BbSecurityException;

	/**
	 * Checks that the given view is one of the given course's views before it is used in that
	 * course.
	 */
	boolean validateCustomViewBelongsToCourse(Id customViewId, Id courseId) throws BbSecurityException,
			PersistenceRuntimeException;
}
