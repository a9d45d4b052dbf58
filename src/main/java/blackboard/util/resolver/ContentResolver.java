package blackboard.util.resolver;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.log.LogServiceFactory;

/**
 * The <code>ContentResolver</code> class will resolve the template variables that contain attributes of content items or
 * documents.
 */
public class ContentResolver implements ResolverComponent
{
  /**
   * The content item being resolved
   */
  private Content _content = null;

  /**
   * The course containing the content item
   */
  private Course _course = null;

  // ------------------------------------ Methods
  public ContentResolver(Course course, Content content)
  {
    _course = course;
    _content = content;
  }

  /**
   * Gets the keys of this resolver. The keys, as returned by the method, are the value used to match the template
   * variable's to the resolver
   * 
   * @return The array of keys associated with this resolver
   */
  public String[] getKeys()
  {
    return new String[]
    { "content" };
  }

  /**
   * The resover will resolver the given template variables.
   * 
   * @param method
   *          The main method contained in the template variables
   * @param attributes
   *          The attributes contained in the template variables
   */
  public String resolve(String method, String[] attributes)
  {
    // "pk_string" and "id" are aliases, and both return the content's external id string.
    if (method.equalsIgnoreCase("pk_string") || method.equalsIgnoreCase("id"))
    {
      return _content.getId().toExternalString();
    }
    else if (method.equalsIgnoreCase("title"))
    {
      return _content.getTitle();
    }
    else if (method.equalsIgnoreCase("url"))
    {
      // Starts empty so that a lookup failure gives an empty URL rather than null.
      String strURL = "";
      try
      {
        CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(
            Content.DATA_TYPE);
        strURL = cMgr.getWebRootDirectory(_course.getId(), _content.getId());
      }
      catch (Exception e)
      {
        // Failures are logged only at debug level, and the caller still gets the empty string.
        LogServiceFactory.getInstance().logDebug("Couldn't get URL", e);
      }
      return strURL;
    }
    else if (method.equalsIgnoreCase("eval_label"))
    {
      // "eval_label" returns the title, the same as "title".
      return _content.getTitle();
    }
    // Unknown methods give null. A null _content is not checked, so any known method other than
    // "url" fails with a NullPointerException.
    return null;
  }
}
