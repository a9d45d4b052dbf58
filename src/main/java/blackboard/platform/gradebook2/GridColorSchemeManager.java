package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;

/**
 * Implementations provide persistence methods for the {@link GridColorScheme}
 * object.
 */
public interface GridColorSchemeManager
{
  /**
   * Retrieve the GridColorScheme for the supplied course id.
   * @param courseId The course id
   * @return The color scheme for the course.
   */
  GridColorScheme getGridColorSchemeByCourseId(Id courseId);
  
  /**
   * Same course lookup as getGridColorSchemeByCourseId, restricted to a scheme that is enabled.
   */
  public GridColorScheme getGridColorSchemeByCourseIdIfEnabled(Id courseId);
  
  /**
   * Retrieve the GridColorScheme for the supplied course id, for 
   * comparison against the supplied version number.
   * 
   * @param courseId The id of the course.
   * @param versionNumber The version against which to compare.
   * @return The identified color scheme.
   */
  GridColorScheme getGridColorSchemeByCourseId(Id courseId, long versionNumber);
  
  /**
   * Save a GridColorScheme to the database.
   * 
   * @param columnColorScheme The scheme to save.
   */
  @Transaction
  void saveGridColorScheme(GridColorScheme columnColorScheme);
  
  /**
   * Delete a GridColorScheme from the database using the primary key 
   * 
   * @param gridColorSchemeId The primary key of the object to delete.
   */
  @Transaction
  void deleteGridColorSchemeById(Id gridColorSchemeId);
}
