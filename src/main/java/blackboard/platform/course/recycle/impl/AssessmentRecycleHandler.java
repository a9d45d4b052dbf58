/*
 * Clears a course's assessment data. It runs the delete procedure built from a small annotated
 * mapping of the qti_asi_data table, then moves the course's "assessment" folder into the recycle
 * area.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;

public class AssessmentRecycleHandler extends AbstractRecycleHandler {
  
  private static final String ASSESSMENT_DIR = "assessment";
  
  /**
   * The mapping is built once from the annotations on QtiAsiData; the procedure parameter
   * "courseId" must match that class's field name.
   */
  private static final DbObjectMap QTI_ASI_DATA_MAP = AnnotationMappingFactory.getMap(QtiAsiData.class);

  public AssessmentRecycleHandler(Course course) {
    super(course);
  }
  
  @Override
  public void execute() {
    try {
      DeleteProcedureQuery query = new DeleteProcedureQuery(QTI_ASI_DATA_MAP);
      query.addParameter("courseId", _course.getId());
      query.run();
      // Runs only after the delete procedure succeeds; a database failure leaves the files in
      // place.
      recycleDir(ASSESSMENT_DIR);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    } catch(FileSystemException | IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Exists only to describe the table and its course column for the mapping; it is never
   * instantiated here.
   */
  @Table (value = "qti_asi_data")
  private static final class QtiAsiData {
    @Column (value = "crsmain_pk1")
    @RefersTo (value = Course.class)
    Id courseId;
  }

}
