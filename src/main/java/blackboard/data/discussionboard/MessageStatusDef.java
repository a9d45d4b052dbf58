package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * Definition class for MessageStatus object
 */
@PublicAPI
@Prerelease
public interface MessageStatusDef extends BbObjectDef
{
  /**
   * Field name for distance of ancestor from current message
   */
  public static final String ANCESTOR_DISTANCE = "Ancestor_Distance";

  /**
   * Field name for pk1 of the ancestor message
   */
  public static final String ANCESTOR = "Ancestor";

  /**
   * Field name for position of message among its siblings
   */
  public static final String PARENT_POSITION = "Parent_Position";

  /**
   * Field name for read status
   */
  public static final String READ_IND = "Read_Ind";

  /**
   * Field name for important status
   */
  public static final String IMPORTANT_IND = "Important_Ind";

  /**
   * Field name for attachment status
   */
  public static final String ATTACHMENT_IND = "Attachment_Ind";

  /**
   * Field name for subscription status
   */
  public static final String SUBSCRIBED_IND = "Subscribed_Ind";
  
  /**
   * Keys below must match the attribute names MessageStatus uses, including their mixed case.
   */
  public static final String TOPIC = "topic";
  
  public static final String NUMBER_OF_CHILDREN = "number_of_children";
  
  public static final String NUMBER_OF_CHILDREN_NODRAFT = "number_of_children_nodraft";
  
  public static final String TOTAL_VIEWS = "Total_Views";
  
  public static final String AVERAGE_RATING = "Average_Rating";
  
  /**
   * TotalCount and ReadCount exclude the message itself. MessageStatus adds it back only in the
   * InclSelf getters.
   */
  public static final String TOTAL_COUNT = "TotalCount";
  
  public static final String READ_COUNT = "ReadCount";
  
  public static final String UNREAD_REPLIES_TO_ME_COUNT = "UnreadRepliesToMeCount";
  
}
