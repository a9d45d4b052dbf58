package blackboard.data.discussionboard.cx;

/**
 * Owns all constants including all of the property names for the Discussion Board Content Extensions.
 */
public class DiscussionBoardCxConstants
{
  /**
   * Exclude Starter Posts from grading section.
   */
  public static final String EXCLUDE_STARTER_POSTS = "excludeStarterPosts";
}
