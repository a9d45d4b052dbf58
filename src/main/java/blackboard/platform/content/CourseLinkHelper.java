package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.LinkDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.List;

/**
 * Helper for hidden, unavailable and other properties for course links.
 * 
 */
public class CourseLinkHelper
{
  /** The original course link item being inspected. */
  private Content _contentItem;

  /** Fetched link for the item. */
  private Link _link;

  /** Loaded target item. */
  private Content _target;

  /** Loaded final non-link target item. */
  private Content _finalTarget;

  /**
   * Use this to launch a CourseLink Helper for this Content item
   * @param content
   */
  public CourseLinkHelper(Content content)
  {
    // Link and target lookups are loaded lazily and cached per helper instance.
    _contentItem = content;
  }

  /**
   * Fetches the link for this content.
   */
  private Link getLink() throws PersistenceException
  {
    // Items that are not links never load a link, so the result stays null and no query is made.
    if (_link == null && isCourseLink())
    {
      LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
      _link = linkLoader.loadByReferrerIdAndType(_contentItem.getId(), Link.ReferrerType.CONTENT);
    }
    return _link;
  }

  /**
   * Whether the target of the link is a content item.
   * 
   * @return
   * @throws PersistenceException
   */
  private boolean targetIsContent() throws PersistenceException
  {
    // isCourseLink is checked first, so getLink is only dereferenced when a link lookup was made.
    return isCourseLink() && this.getLink().getReferredToType().equals(Link.ReferredToType.CONTENT);
  }

  /**
   * Whether the provided item is a link.
   */
  public boolean isCourseLink()
  {
    return ContentHandlerInfo.CourseLink.getHandle().equals(_contentItem.getContentHandler());
  }

  /**
   * Determine whether this item is a link to a content item with the provided content handler.
   * 
   * @param testContentType
   * @return
   * @throws PersistenceException
   */
  public boolean isCourseLinkToContentType(ContentHandlerInfo testContentType)
      throws PersistenceException
  {
    if (this.targetIsContent())
    {
      return testContentType.getHandle().equals(this.getTargetContentItem().getContentHandler());
    }
    return false;
  }

  /**
   * Determine whether this item is a link to a content item whose content handler starts with the
   * provided prefix.
   * 
   * @param contentHandlerPrefix
   * @return
   * @throws PersistenceException
   */
  public boolean isCourseLinkToContentHandlerPrefix(String contentHandlerPrefix)
      throws PersistenceException
  {
    if (this.targetIsContent())
    {
      String targetContentHandler = this.getTargetContentItem().getContentHandler();
      return targetContentHandler != null && targetContentHandler.startsWith(contentHandlerPrefix);
    }
    return false;
  }

  /**
   * Retrieve the target content item for this course link.
   * 
   * @return The target {@link Content} item.
   */
  public Content getTargetContentItem() throws PersistenceException
  {
    // A failed or non-content target is not cached, so the check and load run again on every call.
    if (_target == null && this.targetIsContent())
    {
      _target = ContentDbLoader.Default.getInstance().loadById(this.getLink().getReferredToId());
    }
    return _target;
  }

  /**
   * Retrieve the ultimate non-link content item target for this course link.
   * 
   * @return The target {@link Content} item.
   */
  public Content getFinalTargetContentItem()
  {
    // This recurses through links to links until it reaches a non-link, folder, or self-referring
    // item. It relies on looping links having been removed, because A to B to A is not caught
    // here.
    if (_finalTarget == null)
    {
      try
      {
        if (!this.targetIsContent())
          return null;

        Content target = this.getTargetContentItem();

        if (target != null && target.getRenderType() == Content.RenderType.LINK
            && !target.getId().equals(_contentItem.getId()) && !target.getIsFolder())
        {
          CourseLinkHelper clh = new CourseLinkHelper(target);
          _finalTarget = clh.getFinalTargetContentItem();
        }
        else
        {
          _finalTarget = target;
        }
      }
      catch (PersistenceException e)
      {
        // On a load failure the result is logged and null is returned. Nothing is cached, so the
        // next call tries again.
        LogServiceFactory.getInstance().logError("Failed loading content", e);
      }
    }

    return _finalTarget;
  }

  public List<Id> getExistingReferrerIdsByCourseLinkId() throws PersistenceException {
    return LinkDbLoader.Default.getInstance().loadExistingReferrerIds(_contentItem.getId());
  }

}
