package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Blog files live under the course root in "blog/<blogId>/", and entries go in "post/<entryId>/"
 * below that.
 */
public class BlogFileManager extends AbstractFileManager
{
  public static final String EMBED_DIR = "embedded";

  /**
   * Get the web path of the blog directory
   * @param crsId
   * @param blogId
   * @return string path
   */
  public String getWebRootDirectory(Id crsId, Id blogId)
    throws FileSystemException
  {
    StringBuilder webBlogDir = new StringBuilder();
    // Any failure, including a null blogId, is wrapped as a FileSystemException with a localized
    // message.
    try {
      webBlogDir.append(getCourseFileManager().getWebRootDirectory(getCourseObject(crsId)));
      webBlogDir.append("blog");
      webBlogDir.append('/');
      webBlogDir.append(blogId.toExternalString());
      webBlogDir.append('/');
    }
    catch(Exception e) {
      String errMsg = buildMessage("filesys.err.web.dir.blog");
      throw new FileSystemException(errMsg, e);
    }

    return webBlogDir.toString();
  }//getWebRootDirectory

  /**
   * Get the blog directory of the course
   * @param crsId
   * @return Blog root directory path for the Course/Blog
   */
  @Override
  public File getRootDirectory(Id crsId) throws FileSystemException
  {
    try {
      // A null or unset course id resolves to the system course, through the getCourseObject
      // override below.
      File fBlogDir = new File(getCourseFileManager().getRootDirectory(getCourseObject(crsId)), "blog");
      return fBlogDir;
    }
    catch(Exception e) {
      String errMsg = buildMessage("filesys.err.dir.blog");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * 
   * @param course
   * @param blogId
   * @return Blog root directory
   */
  public File getRootDirectory(Id course, Id blogId) throws FileSystemException
  {
    try {
      Course crs = getCourseObject(course);
      File fBlogDir = new File(getCourseFileManager().getRootDirectory(crs), "blog");
      return new File(fBlogDir, blogId.getExternalString());
    }
    catch(Exception e) {
      String errMsg = buildMessage("filesys.err.dir.blog");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Get blog entry/post directory
   * @param course
   * @param post
   * @return repository directory for post
   */
  public File getBlogEntryDirectory(Id course, BlogEntry post)   throws FileSystemException
  {
    try {
      File blogDir   = getRootDirectory(course, post.getBlogId());
      String strBlogEntryDir = getEntryPathRelativeToBlogDir(post);
      return new File(blogDir, strBlogEntryDir);
    }
    catch(Exception e) {
      String errMsg = buildMessage("filesys.err.dir.blogEntry");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Get relative path(Id based) of blog entry repository path with respect to
   *  blog directory.
   * @param post
   * @return
   */
  public String getEntryPathRelativeToBlogDir(BlogEntry post)
  {
    // Ends with a separator, e.g. "post/<entryId>/" on a platform that uses '/'.
    String strBlogEntryDir = "post" + File.separatorChar + post.getId().toExternalString() + File.separatorChar;
    return strBlogEntryDir;
  }

  /**
   * Falls back to the system course, so blogs without a course still have a root instead of
   * failing.
   */
  @Override
  protected Course getCourseObject(Id crsId) throws Exception
  {
    Course crs = null;
    if((crsId != null) && (crsId.isSet())) {
      crs = super.getCourseObject(crsId);
    }
    else {//Get System course
      crs = CourseDbLoader.Default.getInstance().loadSystemCourse();
    }
    return crs;
  }
}
