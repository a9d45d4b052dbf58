package blackboard.data.discussionboard;

import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;

/**
 * The number of replies to the threads of a forum (first level) and of replies to replies (other
 * levels), as the reply count queries return them.
 */
@Table("")
@PublicAPI
public class FirstAndOtherLevelReplyCounts
{
  /**
   * Filled by column name; there are no setters, and a count the query does not return stays 0.
   */
  @Column("firstLevelReplyCount")
  private int _firstLevelReplyCount;

  @Column("otherLevelReplyCount")
  private int _otherLevelReplyCount;

  public int getFirstLevelReplyCount()
  {
    return _firstLevelReplyCount;
  }

  public int getOtherLevelReplyCount()
  {
    return _otherLevelReplyCount;
  }
}
