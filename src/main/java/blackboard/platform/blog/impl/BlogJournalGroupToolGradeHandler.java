package blackboard.platform.blog.impl;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.course.CourseGroupToolSingleGradeHandler;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;

import java.util.List;

/**
 * The single grade of a course group's blog or journal, for the group tool. The subclass names
 * the score provider; the tool type ("blog" or "journal") picks the group's blog or journal.
 */
public abstract class BlogJournalGroupToolGradeHandler implements CourseGroupToolSingleGradeHandler
{
  private final String _toolType;

  protected BlogJournalGroupToolGradeHandler(String toolType)
  {
    _toolType = toolType;
  }

  @Override
  public String getToolHandle()
  {
    return _toolType;
  }

  /**
   * @return the Grade Center item of the group's blog or journal, or null when it is not graded
   */
  @Override
  public GradableItem getGradableItem(Group courseGroup)
  {
    Blog blog = BlogDAO.get().loadByGroupId(courseGroup.getId(), "journal".equals(_toolType));
    if (blog == null || blog.getGradeHandle() == null)
    {
      return null;
    }
    return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseGroup.getCourseId(), blog.getGradeHandle());
  }

  /**
   * Sets the points possible of the group's item.
   *
   * @return the item's id, or null when the blog or journal is not graded
   */
  @Override
  public Id updateGradableItem(List<ActivityCountColumnDef> colDefs, Group courseGroup, Double newPoints)
  {
    GradableItem item = getGradableItem(courseGroup);
    if (item == null)
    {
      return null;
    }
    if (newPoints != null)
    {
      item.setPoints(newPoints);
      GradableItemDAO.get().persist(item);
    }
    return item.getId();
  }
}
