package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.CdnUtil;

/**
 * Map tree MapItem implementation for Content.
 */
public class ContentMapItem extends MapItem implements ContainsContent
{
  private final Content _content;

  private final boolean _reviewed;

  /**
   * Constructor
   * 
   * @param cnt
   * @param course
   * @param isAvailable
   * @param isReviewed
   * @param inLesson
   *          true if the content is shown within a lesson
   */
  public ContentMapItem(final Content cnt, final Course course, final boolean isAvailable,
      final boolean isReviewed, final boolean inLesson)
  {
    // A blank page is a folder by flag, but isFolder excludes it, so it gets the document icon.
    // View URL and lesson flag both count the item as a lesson when the content is one or when it
    // sits inside a lesson.
    super(cnt.getTitle(),
        CdnUtil.getCdnURL(isFolder(cnt) ? "/images/ci/icons/folderopen_ti.gif" : "/images/ci/icons/document_ti.gif"),
        MapItemUtil.getContentViewUrl(cnt, course, cnt.getIsLesson() || inLesson), MapItemUtil.getContentEditUrl(cnt, course), isAvailable, cnt
            .getIsLesson()
            || inLesson);

    _content = cnt;
    _reviewed = isReviewed;

    // A folder starts with a null child list rather than an empty one; addChild creates the list
    // on first use, so getChildren returns null until a child is added.
    if (cnt.getIsFolder()) {
      _children = null;
    }
    setLinkInfo(Link.ReferredToType.CONTENT, cnt.getId());
  }

  /**
   * {@inheritDoc}
   */
  public Content getContent()
  {
    return _content;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isReviewed()
  {
    return _reviewed;
  }

  /**
   * Returns true if the content is an actual folder
   * 
   * @param cnt
   * @return true if the content is an actual folder
   */
  private static boolean isFolder(Content cnt)
  {
    // Blank pages carry the folder flag but are not treated as real folders here.
    return cnt.getIsFolder() && !ContentHandlerInfo.BlankPage.getHandle().equals(cnt.getContentHandler());
  }
}
