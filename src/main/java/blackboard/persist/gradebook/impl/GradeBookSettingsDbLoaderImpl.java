/*
 * Loads a course's grade book settings with a query on CourseId over a null connection, turning
 * KeyNotFoundException into a null result.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.GradeBookSettingsDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads the gradebook_settings row of a course.
 */
public class GradeBookSettingsDbLoaderImpl extends NewBaseDbLoader<GradeBookSettings> implements GradeBookSettingsDbLoader
{
  public GradeBookSettings loadByCourseId(Id courseId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(GradeBookSettingsDbMap.MAP);
    query.addWhere("CourseId", courseId);
    try
    {
      return loadObject(query, null);
    }
    catch (KeyNotFoundException e)
    {
      // Only KeyNotFoundException becomes null; any other PersistenceException reaches the caller.
      return null;
    }
  }
}
