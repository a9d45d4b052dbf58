package blackboard.persist.navigation;

import blackboard.base.BbList;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Part of the public API, so signatures here cannot change without breaking external callers.
 */
@PublicAPI
public interface CourseTocDbLoader extends Loader
{
	public static final String TYPE = "CourseTocDbLoader";

	public static final class Default
	{
		/**
		 * Fetched from the persistence manager on each call; a failed lookup raises
		 * PersistenceException.
		 */
		public static CourseTocDbLoader getInstance() throws PersistenceException
		{
			BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			return (CourseTocDbLoader) pm.getLoader(TYPE);
		}
	}

	public CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException;

	public CourseToc loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

	public CourseToc loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;

	public CourseToc loadByContentId(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

	public BbList<CourseToc> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

	public BbList<CourseToc> loadByCourseId(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

	/**
	 * 
	 * @param courseId Id of course which CourseToc data is to be retrieved
	 * @param userId Id of user for which content availability is to be filtered
	 * @param c Database connection
	 * @return List of CourseToc items of the course available to the user
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public List<CourseToc> loadAvailableByCourseId(Id courseId, Id userId, Connection c) throws KeyNotFoundException, PersistenceException;

	/**
	 * Get the course toc item for a course with a specified identifier.
	 *
	 * @param courseId The course ID to filter on
	 * @param internalHandle The internal handle to filter on
	 * @return a list of the toc items with the specified {@code internalHandle}
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws KeyNotFoundException, PersistenceException;

	/**
	 * Get the course toc item for a course with a specified identifier.
	 *
	 * @param courseId The course ID to filter on
	 * @param internalHandle The internal handle to filter on
	 * @return a list of the toc items with the specified {@code internalHandle}
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle, Connection conn) throws KeyNotFoundException, PersistenceException;


	/**
	 * Find a course toc item for a course with a specified label
	 *
	 * @param courseId The course ID to filter on
	 * @param label The label to filter on
	 * @return The requested {@code CourseToc} object
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public CourseToc loadByCourseIdAndLabel(Id courseId, String label) throws KeyNotFoundException, PersistenceException;

	/**
	 * Find a course toc item for a course with a specified label
	 *
	 * @param courseId The course ID to filter on
	 * @param label The label to filter on
	 * @param conn If non-null, the database connection to use.
	 * @return The requested {@code CourseToc} object
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public CourseToc loadByCourseIdAndLabel(Id courseId, String label, Connection conn) throws KeyNotFoundException, PersistenceException;

	/**
	 * Loads the course TOC entry marked as the course entry point.
	 */
	public CourseToc loadEntryPointByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

	public CourseToc loadEntryPointByCourseId(Id id, Connection c) throws KeyNotFoundException, PersistenceException;
}
