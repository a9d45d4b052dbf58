package blackboard.platform.coursemap;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * An interface for classes that contain associated utility methods for obtaining course content and other associated data.
 */
public interface CourseMapManager {

	/**
	 * Gets the children of the specified map item in the course map.  If the specified map item id is null, the root
	 * toc items will be returned.  
	 * @param id The id of the parent of the items to return or null to specify that the root toc items of the map are
	 * desired.
	 * @param course The course context in which the request is being made.
	 * @param user The user context in which the request is being made.
	 * @param courseMembership The course membership of the user.
	 * @param recursive If true is specified, this method will load all content from the specified parent item and return
	 * it in a tree structure.
	 * @return The map items
	 * @throws PersistenceException If an error occurs loading the requested data.
	 */
	public List<MapItem> getItems(Id id, Course course, User user, CourseMembership courseMembership,
			boolean recursive) throws PersistenceException;

	/**
	 * Gets the children of the specified map item in the course map.  If the specified map item id is null, the root
	 * toc items will be returned.  
	 * @param id The id of the parent of the items to return or null to specify that the root toc items of the map are
	 * desired.
	 * @param course The course context in which the request is being made.
	 * @param user The user context in which the request is being made.
	 * @param courseMembership The course membership of the user.
	 * @param recursive If true is specified, this method will load all content from the specified parent item and return
	 * it in a tree structure.
	 * @param isOpenInParentWindow If true is specified, the root toc items loaded by this method will open in the parent window
	 * @return The map items
	 * @throws PersistenceException If an error occurs loading the requested data.
	 */
	public List<MapItem> getItems(Id id, Course course, User user, CourseMembership courseMembership,
			boolean recursive, boolean isOpenInParentWindow) throws PersistenceException;

	/**
	 * Invalidates the course map cache associated with the given course.
	 * 
	 * @param courseId the id of the course for which to remove the cache
	 */
	public void invalidateCache(Id courseId);
}
