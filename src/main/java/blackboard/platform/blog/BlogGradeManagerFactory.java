package blackboard.platform.blog;

import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;

public class BlogGradeManagerFactory
  {
  private static final BlogGradeManager INSTANCE = new BlogGradeManager()
    {
    public float getBlogPointsPossible(Blog blog)
      {
      GradableItem item = getGradableItem(blog);
      return item == null ? Float.NaN : (float) item.getPoints();
      }

    public boolean isGradeVisibleToStudent(Blog blog)
      {
      GradableItem item = getGradableItem(blog);
      return item == null || item.isVisibleToStudents();
      }

    private GradableItem getGradableItem(Blog blog)
      {
      if (blog.getGradeHandle() == null)
        {
        return null;
        }
      return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(blog.getCourseId(), blog.getGradeHandle());
      }
    };

  public static BlogGradeManager getInstance()
    {
    return INSTANCE;
    }
  }
