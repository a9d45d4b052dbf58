package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.data.navigation.CourseToc;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.CdnUtil;

/**
 * Map tree TocItem implementation for Content.
 */
public class ContentTocItem extends CourseTocItem implements ContainsContent
{
  private Content _content;

  private final boolean _reviewed;

  /**
   * Constructor
   * 
   * @param CourseToc
   *          toc
   * @param Content
   *          cnt
   * @param Course
   *          course
   * @param boolean
   *          isAvailable
   * @param boolean
   *          isReviewed
   * @param boolean
   *          isOpenInParentWindow
   * 
   */
  public ContentTocItem(final CourseToc toc, final Content cnt, final Course course, final boolean isAvailable,
      final boolean isReviewed, final boolean isOpenInParentWindow)
  {
    // The icon test is inverted compared with ContentMapItem: every entry except a blank page gets
    // the folder icon. When the target type is not editable, the edit URL falls back to the view
    // URL.
    super(toc, CdnUtil.getCdnURL(isBlankPage(cnt) ? "/images/ci/icons/document_ti.gif" : "/images/ci/icons/folderopen_ti.gif"),
        MapItemUtil.getContentTocViewUrl(cnt, course, cnt.getIsLesson()),
        MapItemUtil.isContentEditable(toc.getTargetType(), null) ? MapItemUtil.getContentTocEditUrl(cnt, course)
            : MapItemUtil.getContentTocViewUrl(cnt, course, cnt.getIsLesson()), isAvailable, isOpenInParentWindow);

    _content = cnt;
    _reviewed = isReviewed;
    // Always null here; addChild recreates the list if a child is ever added.
    _children = null;
    // The link id comes from the toc's content id, not from cnt.getId().
    setLinkInfo(Link.ReferredToType.CONTENT, toc.getContentId());
  }

  /**
   * {@inheritDoc}
   */
  public Content getContent()
  {
    return _content;
  }

  /**
   * @return true if this is an empty item
   */
  @Override
  public boolean getIsEmptyContainer()
  {
    // A blank page never counts as an empty container, whatever the toc reports.
    if (ContentHandlerInfo.BlankPage.getHandle().equals(_content.getContentHandler())) {
      return false;
    }
    return _toc.getContentEmpty();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isReviewed()
  {
    return _reviewed;
  }

  /**
   * Returns true if the content is a blank page
   * 
   * @param cnt
   * @return true if the content is a blank page
   */
  private static boolean isBlankPage(Content cnt)
  {
    return ContentHandlerInfo.BlankPage.getHandle().equals(cnt.getContentHandler());
  }

}
