/*
 * Shared base for the per-area handlers. It holds the course, a log service and a readable handler
 * name, and supplies helpers that move an area's files out of the course directory. Files go into
 * a parallel tree under the platform recycle directory, at the same relative path. Subclasses
 * usually delete database rows first and then call recycleDir or recycleFile for their folder.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;

abstract class AbstractRecycleHandler implements RecycleHandler {
  /**
   * Fixed first path segment under the recycle directory; the course id is appended beneath it.
   */
  protected static final String SOS_ID_PK2 = "1";
  
  protected Course _course;
  protected String _name;
  protected LogService _logService;
  
  /**
   * The course must be non-null, because its id is read here; the name comes out as, for example,
   * "GroupRecycleHandler for course <external id>".
   */
  public AbstractRecycleHandler(Course course) {
    _course = course;
    _name = new StringBuilder(getClass().getSimpleName())
      .append(" for course ")
      .append(_course.getId().getExternalString()).toString();
    _logService = LogServiceFactory.getInstance();
  }
  
  @Override
  public String getName() {
    return _name;
  }
  
  protected File getCourseDir() throws FileSystemException {
    CourseFileManager fMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    return fMgr.getRootDirectory(_course);
  }

  /**
   * Builds <recycle directory>/1/<course id>, so every handler of one course writes into the same
   * recycle root.
   */
  protected File getCourseRecycleDir() throws FileSystemException {
    return new File(
        new File(
            FileSystemServiceFactory.getInstance().getRecycleDirectory(), 
            SOS_ID_PK2
        ), 
        _course.getCourseId()
    );
  }

  /**
   * Appends each name as a nested path segment; with no names it returns root unchanged.
   */
  protected File getChild(File root, String... path) {
    File result = root;
    for (String name : path) {
      result = new File(result, name);
    }
    return result;
  }
  
  /**
   * Moves the folder at the given relative path into the same relative path under the recycle
   * root. If the folder is not on disk and the current context has a course, it asks the private
   * document manager to move the matching resources instead. That move uses the course taken from
   * the context, with the path made relative to that course's id. With no course context, nothing
   * is moved.
   */
  protected void recycleDir(String... path) throws FileSystemException, IOException {
    File dir = getChild(getCourseDir(), path);
    File tgt = getChild(getCourseRecycleDir(), path);

    if (dir.exists()) {      
      FileUtil.moveDirectory(dir, tgt);
    } else {
      if(ContextManagerFactory.getInstance().getContext().hasCourseContext()) {
        Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
        String loc = LocationUtil.getRelativeLink(crs.getCourseId(),dir);
        try {
          ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().moveResources(crs, loc, tgt);
        } catch(Exception exc) {
          // Any failure of the content-system move is rethrown as a FileSystemException, so
          // callers deal with only the two declared checked types.
          throw new FileSystemException("Could not recycle private area", exc);
        }
      }
    }
  }
  
  /**
   * Same path logic as recycleDir, applied to a single file instead of a folder.
   */
  protected void recycleFile(String... path) throws FileSystemException, IOException {
    File file = getChild(getCourseDir(), path);
    File tgt = getChild(getCourseRecycleDir(), path);
      
    if (file.exists()) {           
      FileUtil.moveFile(file, tgt);
    }else{
      if(ContextManagerFactory.getInstance().getContext().hasCourseContext()) {
        Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
        String loc = LocationUtil.getRelativeLink(crs.getCourseId(),file);    
        try {
          ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().moveResources(crs, loc, tgt);
        } catch(Exception exc) {
          throw new FileSystemException("Could not recycle private area", exc);
        }
      } 
    }
  }
}
