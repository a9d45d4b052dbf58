package blackboard.data.course;

/**
 * User here is a type parameter, not a user class; it shadows any type of that name inside this
 * class.
 */
public class ReplyCountPerUser<User>
  extends CountUnit<User>
{

  /**
   * Counts are boxed Longs and stay null until set, so callers must handle null rather than assume
   * 0.
   */
  private Long _topLevelReplyCount;
  private Long _secondLevelReplyCount;
  private Long _initialPostCount;


  /**
   * @return Returns the topLevelReplies.
   */
  public Long  getTopLevelReplyCount()
  {
    return _topLevelReplyCount;
  }


  /**
   * @param topCount The topLevelReplies to set.
   */
  public void  setTopLevelReplyCount(Long topCount)
  {
    _topLevelReplyCount = topCount;
  }


  /**
   * @return Returns the secondLevelReplyCount.
   */
  public Long  getSecondLevelReplyCount()
  {
    return _secondLevelReplyCount;
  }


  /**
   * @param secondCount The secondLevelReplyCount to set.
   */
  public void  setSecondLevelReplyCount(Long secondCount)
  {
    _secondLevelReplyCount = secondCount;
  }
  
  
  /**
   * @return Returns the initialPostCount.
   */
  public Long getInitialPostCount()
  {
    return _initialPostCount;
  }


  /**
   * @param initialPostCount the initialPostCount to set
   */
  public void setInitialPostCount(Long initialPostCount)
  {
    this._initialPostCount = initialPostCount;
  }



}
