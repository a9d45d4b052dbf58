/*
 * Builds links to the content wrapper page, which carry the target URL as an encoded href
 * parameter, and decides which content needs them. An item is wrapped when it, or the final target
 * its course link resolves to, has the Basic LTI handler or a handler starting with
 * "resource/x-bb-bltiplacement-". wrapIfRequired joins the check and the link builder, and
 * linkTargetNeedsWrapping first loads a link's content target.
 */
package blackboard.platform;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.content.CourseLinkHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.URLUTF8Encoder;

/**
 * Creates URLs which wrap another URL so they are displayed in the Blackboard UI.
 */
public class ContentWrapperHelper
{
  public static String getContentWrapperLink(Id courseId, String displayName, String url)
  {
    String contentUrl = "/webapps/blackboard/content/contentWrapper.jsp?"
                        + "course_id=" + courseId.getExternalString()
                        + "&displayName=" + URLUTF8Encoder.encode(displayName);
    // The href value is encoded with the ALTERNATE_SPACE option, while displayName uses the
    // default encoding.
    contentUrl +=  "&href=" + URLUTF8Encoder.encode(url, URLUTF8Encoder.Option.ALTERNATE_SPACE);
    return contentUrl;
  }

  public static String getContentWrapperLink(Id courseId, Content item, String url)
  {
    String contentUrl = "/webapps/blackboard/content/contentWrapper.jsp?"
        + "content_id=" + item.getId().getExternalString()
        + "&displayName=" + URLUTF8Encoder.encode(item.getTitle())
        + "&course_id=" + courseId.getExternalString()
        + "&navItem=content";
    contentUrl +=  "&href=" + URLUTF8Encoder.encode(url, URLUTF8Encoder.Option.ALTERNATE_SPACE);
    return contentUrl;
  }

  public static boolean contentNeedsWrapping(Content content)
  {
    if (content == null)
      return false;

    // A course link is followed to its final target item; when that is null, the item itself is
    // checked.
    CourseLinkHelper clh = new CourseLinkHelper(content);
    Content target = clh.getFinalTargetContentItem();
    if (target != null)
      content = target;

    String contentHandler = content.getContentHandler();
    // equals is called on the constant handle, so a null handler yields false there, and the null
    // check keeps startsWith from failing.
    if (ContentHandlerInfo.BasicLTI.getHandle().equals(contentHandler) ||
        (contentHandler != null && contentHandler.startsWith("resource/x-bb-bltiplacement-")))
    {
      return true;
    }

    return false;
  }

  public static boolean linkTargetNeedsWrapping(Link link)
  {
    // Only links referring to CONTENT are checked; any other referred-to type never needs
    // wrapping.
    if (link.getReferredToType().equals(Link.ReferredToType.CONTENT))
    { 
      try
      {
        Content content = ContentDbLoader.Default.getInstance().loadById(link.getReferredToId());
        return contentNeedsWrapping(content);
      }
      catch (PersistenceException e)
      {
        // A load failure is logged and treated as not needing wrapping, so callers still get a
        // plain answer.
        LogServiceFactory.getInstance().logError("Failed to load link target", e);
        return false;
      }
    }
    return false;
  }

  public static String wrapIfRequired(String url, Content content, Id courseId)
  {
    if (ContentWrapperHelper.contentNeedsWrapping(content))
      url = ContentWrapperHelper.getContentWrapperLink(courseId, content, url);
    return url;
  }
}
