/*
 * Holds a read count and a total count mapped from query columns, and derives the unread count and
 * the all-read test from them.
 */
package blackboard.data.discussionboard;

import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;

@Table("")
@PublicAPI
public class MessageCounts
{

  public MessageCounts()
  {
    
  }

  public int getReadCount()
  {
    return _readCount;
  }

  public void setReadCount(int readCount)
  {
    _readCount = readCount;
  }

  public int getTotalCount()
  {
    return _totalCount;
  }

  public void setTotalCount(int totalCount)
  {
    _totalCount = totalCount;
  }

  /**
   * The result is not clamped: with 5 read of a total of 3, unread is -2 and areAllMsgsRead
   * returns false.
   */
  public int getUnreadCount()
  {
    return _totalCount - _readCount;
  }

  public boolean areAllMsgsRead()
  {
    return getUnreadCount() == 0;
    
  }

  @Column(value = "readCount", def = "readCount")
  private int _readCount;
  
  @Column(MessageCountsDef.TOTAL_MESSAGE_COUNT)
  private int _totalCount;

}
