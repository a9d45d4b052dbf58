/*
 * Removes a course's announcements by running the announcement delete procedure with the course
 * id; no files are touched.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.impl.DeleteProcedureQuery;

public class AnnouncementRecycleHandler extends AbstractRecycleHandler {
  
  public AnnouncementRecycleHandler(Course course) {
    super(course);
  }
  
  /**
   * PersistenceException is rethrown unchecked because the handler's execute declares no checked
   * exceptions.
   */
  public void execute() {
    try {
      DeleteProcedureQuery query = new DeleteProcedureQuery(AnnouncementDbMap.MAP);
      query.addParameter("CourseId", _course.getId());
      query.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
}
