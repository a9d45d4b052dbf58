/*
 * Removes a course's groups. It first deletes the files uploaded to groups, then each group
 * record, then moves the "groups" folder into the recycle area.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.content.GroupUpload;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.GroupUploadDbLoader;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.GroupDbPersister;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class GroupRecycleHandler extends AbstractRecycleHandler {

  private static final String GROUP_DIR = "groups";

  public GroupRecycleHandler(Course course) {
    super(course);
  }

  @Override
  public void execute() {
    try {
      Id courseId = _course.getId();      

      ContentFileDbPersister filePersister = ContentFileDbPersister.Default.getInstance();
      GroupUploadDbLoader fileLoader = GroupUploadDbLoader.Default.getInstance();
      // Loads every group upload in the course, passing null as the second argument.
      List<GroupUpload> groupFiles = fileLoader.loadByCourseId(courseId, null);
      // Upload records are removed before their groups, so none is left pointing at a deleted
      // group.
      for (GroupUpload groupFile : groupFiles) {
         filePersister.deleteById(groupFile.getId());
      }
      
      // delete the course's groups
      GroupDbPersister persister = GroupDbPersister.Default.getInstance();
      List<Group> groups = GroupDbLoader.Default.getInstance().loadByCourseId(_course.getId());
      
      for (Group group : groups) {
        persister.deleteById(group.getId());
      }
            
      // Runs only after all group and upload rows are deleted.
      recycleDir(GROUP_DIR);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    } catch (FileSystemException | IOException e) {
      throw new RuntimeException(e);
    }
  }
}
