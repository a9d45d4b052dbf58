/*
 * Resets a course's grade center entirely in the database. It deletes the settings, gradable
 * items, grading schemas, gradebook types and custom views, then runs the pop_gradebook_stuff
 * procedure. No files are moved.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradebookCustomViewDAO;
import blackboard.platform.gradebook2.impl.GradebookSettingsDAO;
import blackboard.platform.gradebook2.impl.GradebookTypeDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.security.impl.SimpleProcedureQuery;

public class GradeCenterRecycleHandler extends AbstractRecycleHandler {
  /**
   * Differs from other handlers' mappings: this procedure names its parameter p_crsmain_pk1.
   */
  private static final Mapping COURSE_ID_MAPPING = new IdMapping("courseId", Course.DATA_TYPE, "p_crsmain_pk1",
      Mapping.Use.NONE, Mapping.Use.NONE, false);

  public GradeCenterRecycleHandler(Course course) {
    super(course);
  }

  @Override
  public void execute() {
    try {
      Id courseId = _course.getId();
      // The four delete procedures run in a fixed order, each bound to the same course id; the
      // first failure stops the rest.
      DeleteProcedureQuery dpq = new DeleteProcedureQuery(GradebookSettingsDAO.get().getMap());
      dpq.addParameter("courseId", courseId);
      dpq.run();

      dpq = new DeleteProcedureQuery(GradableItemDAO.get().getMap());
      dpq.addParameter("courseId", courseId);
      dpq.run();

      dpq = new DeleteProcedureQuery(GradingSchemaDAO.get().getMap());
      dpq.addParameter("courseId", courseId);
      dpq.run();

      dpq = new DeleteProcedureQuery(GradebookTypeDAO.get().getMap());
      dpq.addParameter("courseId", courseId);
      dpq.run();

      // Custom views go through their DAO directly rather than through a delete procedure.
      GradebookCustomViewDAO.get().deleteByCourseId(courseId);

      // Runs last, after every delete above has succeeded.
      SimpleProcedureQuery spq = new SimpleProcedureQuery("pop_gradebook_stuff");
      spq.addInputParameter(COURSE_ID_MAPPING, courseId);
      spq.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
}
