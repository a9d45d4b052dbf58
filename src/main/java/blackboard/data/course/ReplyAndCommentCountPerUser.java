/*
 * Holds three per-user post counts on top of what CountUnit provides, as plain get/set pairs with
 * no checks or derived values; User is a type parameter here, not a class.
 */
package blackboard.data.course;

public class ReplyAndCommentCountPerUser<User> extends CountUnit<User>
{
  /**
   * These boxed Long fields stay null until their setters run, so callers must check for null
   * before unboxing.
   */
  private Long _topLevelReplyCount;
  private Long _secondLevelReplyCount;
  private Long _initialPostCount;

  public Long getTopLevelReplyCount()
  {
    return _topLevelReplyCount;
  }

  public void setTopLevelReplyCount(Long topCount)
  {
    _topLevelReplyCount = topCount;
  }

  public Long getSecondLevelReplyCount()
  {
    return _secondLevelReplyCount;
  }

  public void setSecondLevelReplyCount(Long secondCount)
  {
    _secondLevelReplyCount = secondCount;
  }

  public Long getInitialPostCount()
  {
    return _initialPostCount;
  }

  public void setInitialPostCount(Long initialPostCount)
  {
    _initialPostCount = initialPostCount;
  }

}
