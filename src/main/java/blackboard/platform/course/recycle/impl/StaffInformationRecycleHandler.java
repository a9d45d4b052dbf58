/*
 * Deletes each staff information record of the course, then moves the "staffinformation" folder
 * into the recycle area.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class StaffInformationRecycleHandler extends AbstractRecycleHandler {

  public StaffInformationRecycleHandler(Course course) {
    super(course);
  }
 
  public void execute() {
    try {
      StaffInfoDbPersister persister = StaffInfoDbPersister.Default.getInstance();
            
      List<StaffInfo> siList = StaffInfoDbLoader.Default.getInstance().loadByCourseId(_course.getId());
      // Records are deleted one at a time; a failure stops the loop, and records already removed
      // stay deleted.
      for (StaffInfo si : siList) {
        persister.deleteById(si.getId());
      }
      // Skipped if any record delete throws, so files remain in place.
      recycleDir("staffinformation");
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    } catch (FileSystemException | IOException e) {
      throw new RuntimeException(e);
    }
  }
}
