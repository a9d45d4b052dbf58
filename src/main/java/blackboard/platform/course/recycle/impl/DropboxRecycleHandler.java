/*
 * Clears a course's dropbox by running the course_user_uploads_rm procedure for the course and
 * then moving the "uploads" folder into the recycle area.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.io.IOException;

public class DropboxRecycleHandler extends AbstractRecycleHandler {

  private static final String DROPBOX_DIR = "uploads";

  /**
   * Binds the course Id to the procedure's crsmain_pk1 parameter; it is built once and shared by
   * every instance.
   */
  private static final Mapping COURSE_ID_MAPPING = new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1",
      Mapping.Use.NONE, Mapping.Use.NONE, false);

  public DropboxRecycleHandler(Course course) {
    super(course);
  }

  @Override
  public void execute() {
    try {
      SimpleProcedureQuery query = new SimpleProcedureQuery("course_user_uploads_rm");
      query.addInputParameter(COURSE_ID_MAPPING, _course.getId());
      query.run();

      // Happens only after the procedure returns normally.
      recycleDir(DROPBOX_DIR);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    } catch (FileSystemException | IOException e) {
      throw new RuntimeException(e);
    }
  }
}
