package blackboard.data.discussionboard;

import blackboard.platform.api.PublicAPI;

/**
 * The MessageCountsDef interface specifies attributes / properties for the MessageCounts
 * class. These attributes represent the read count and total message count.
 */
@PublicAPI
public interface MessageCountsDef
{
  /**
   * Must match the column names used on MessageCounts' fields.
   */
  public static final String READ_COUNT = "readCount";
  public static final String TOTAL_MESSAGE_COUNT = "totalCount";
}
