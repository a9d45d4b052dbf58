/*
 * Deletes course content trees. For each given content id it deletes that item's descendants from
 * the bottom up. The given ids themselves are only used as roots and are not deleted.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class ContentRecycleHandler extends AbstractRecycleHandler {
  
  /**
   * Ids of the top-level content items whose children are cleared; the list is read as given, so
   * it must not be null.
   */
  private final List<Id> _courseContentIdList;
  
  public ContentRecycleHandler(Course course, List<Id> courseContentIdList) {
    super(course);
    _courseContentIdList = courseContentIdList;
  }

  @Override
  public void execute() {
    try {
      ContentDbLoader loader = ContentDbLoader.Default.getInstance();
      ContentDbPersister persister = ContentDbPersister.Default.getInstance();
      for (Id courseContentId : _courseContentIdList) {
  		  for (Content content : loader.loadChildren(courseContentId)) {
          recycleContent(loader, persister, content);
        }
      }
    } catch (IOException | FileSystemException e) {
      throw new RuntimeException(e);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * Deletes depth-first, children before parent. For a tree A→B→C it deletes C, then B, then A, so
   * no row is removed while children still point at it. Very deep trees use one stack frame per
   * level.
   */
  private void recycleContent(ContentDbLoader loader, ContentDbPersister persister, Content parentContent) 
    throws IOException, FileSystemException, PersistenceException {
    Id courseContentId = parentContent.getId();
    for (Content content : loader.loadChildren(courseContentId)) {
      recycleContent(loader, persister, content);
    }
    persister.deleteById(courseContentId);
    
  }
}
