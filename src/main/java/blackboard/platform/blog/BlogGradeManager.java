package blackboard.platform.blog;

/**
 * The grading of a blog or journal through its Grade Center item.
 */
public interface BlogGradeManager
  {
  /**
   * @return the points of the blog's Grade Center item, or NaN when the blog is not graded
   */
  float getBlogPointsPossible(Blog blog);

  /**
   * @return true if students see their grade: the blog is not graded, or its item is visible to
   *         them
   */
  boolean isGradeVisibleToStudent(Blog blog);
  }
