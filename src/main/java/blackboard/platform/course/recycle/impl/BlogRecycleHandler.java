/*
 * Deletes either a course's blogs or its journals, depending on the component it was built for.
 * Both kinds share one "blog" folder, so the folder is recycled only once no entries of the other
 * kind remain.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogManager;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.course.recycle.Recycler;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class BlogRecycleHandler extends AbstractRecycleHandler {
  
  private static final String BLOG_DIR = "blog";
  
  /**
   * False unless the two-argument constructor received JOURNAL, so the one-argument form always
   * targets ordinary blogs.
   */
  private boolean _isJournal = false;
  
  public BlogRecycleHandler(Course course) {
    super(course);
  }

  public BlogRecycleHandler(Course course, Recycler.Component component) {
    this(course);
    _isJournal = component.equals(Recycler.Component.JOURNAL);
  }

  public void execute() {
    try {
      Id courseId = _course.getId();
      BlogManager mgr = BlogManagerFactory.getInstance();      
      // Loads only the entries of the kind being recycled and deletes each one through the blog
      // manager.
      List <Blog> list = BlogDAO.get().loadByCourseId(courseId, false, _isJournal, false);
      for (Blog blog : list) {
        mgr.deleteBlog(_course, blog.getId());
      }

      List <Blog> otherList = BlogDAO.get().loadByCourseId(courseId, false, !_isJournal, false);
      // For example, recycling JOURNAL while the course still has a blog leaves the shared folder
      // on disk; a null or empty result lets the move happen.
      if(otherList==null || otherList.size()==0){
        recycleDir(BLOG_DIR);
      }
      
    } catch (FileSystemException | IOException e) {
      throw new RuntimeException(e);
    } 
  }
}
