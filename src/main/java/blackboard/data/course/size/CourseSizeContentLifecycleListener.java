/*
 * Keeps a course's stored legacy-files size up to date when a content item is removed, by
 * subtracting the sizes of the files attached to that item before it is deleted.
 */
package blackboard.data.course.size;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.platform.content.event.AbstractContentLifecycleEventListener;

import java.util.List;

public class CourseSizeContentLifecycleListener extends
  AbstractContentLifecycleEventListener {

  @Override
  public void beforeRemove(Content content) throws PersistenceException {
    // Content that is not in a course has no size record to adjust.
    if (null == content.getCourseId()) return;
    try {
      List<ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId());
      CourseSize courseSize = CourseSizeManager.getInstance().loadByCourseId(content.getCourseId());
      long legacyFileSize = courseSize.getSizeLegacyFiles();
      long origLegacyFileSize = legacyFileSize;
      for (ContentFile file : contentFiles) {
        legacyFileSize -= file.getSize();
      }
      // Saves only when the total actually dropped. For example, 1000 bytes with files of 300 and
      // 200 saves 500. A result below zero is clamped to 0 by setSizeLegacyFiles. If there is no
      // size record, the KeyNotFoundException is ignored.
      if (legacyFileSize < origLegacyFileSize) {
        courseSize.setSizeLegacyFiles(legacyFileSize);
        CourseSizeManager.getInstance().save(courseSize);
      }
    } catch (KeyNotFoundException ignore) {}
  }
}
