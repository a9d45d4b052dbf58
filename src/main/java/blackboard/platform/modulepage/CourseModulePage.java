/*
 * Immutable value tying a modules tab, given by its tab id and layout family, to the link and
 * owner that lead to it. Each public constructor fixes the owner type and leaves the other owner
 * field null. At most one of content and course menu entry is therefore set, and getOwnerType
 * tells a reader which getter is worth calling.
 */
package blackboard.platform.modulepage;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.portal.data.LayoutFamily;

/**
 * A modules tab of a course together with what leads to it: a content item or a course menu
 * entry, and the link between them.
 */
public class CourseModulePage
{
  /**
   * What the page belongs to.
   */
  public enum OwnerType
  {
    CONTENT, COURSE_TOC
  }

  private final OwnerType _ownerType;
  private final Content _content;
  private final CourseToc _courseToc;
  private final Link _link;
  private final Id _tabId;
  private final LayoutFamily _layoutFamily;

  public CourseModulePage(Content content, Link link, Id tabId, LayoutFamily layoutFamily)
  {
    // Content owner, so the course menu entry stays null.
    this(OwnerType.CONTENT, content, null, link, tabId, layoutFamily);
  }

  public CourseModulePage(CourseToc courseToc, Link link, Id tabId, LayoutFamily layoutFamily)
  {
    // Course menu owner, so the content stays null.
    this(OwnerType.COURSE_TOC, null, courseToc, link, tabId, layoutFamily);
  }

  /**
   * Private, so the owner type always matches the owner field that a public constructor filled in.
   */
  private CourseModulePage(OwnerType ownerType, Content content, CourseToc courseToc, Link link, Id tabId,
                           LayoutFamily layoutFamily)
  {
    _ownerType = ownerType;
    _content = content;
    _courseToc = courseToc;
    _link = link;
    _tabId = tabId;
    _layoutFamily = layoutFamily;
  }

  public OwnerType getOwnerType()
  {
    return _ownerType;
  }

  public Content getContent()
  {
    return _content;
  }

  public CourseToc getCourseToc()
  {
    return _courseToc;
  }

  public Link getLink()
  {
    return _link;
  }

  public Id getTabId()
  {
    return _tabId;
  }

  public LayoutFamily getLayoutFamily()
  {
    return _layoutFamily;
  }
}
