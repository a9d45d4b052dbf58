package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.math.BigDecimal;

/**
 * Represents the user's status for a message including read/flagged status
 * and number of replies.
 */
@PublicAPI
@Prerelease
public class MessageStatus extends BbObject
{
  private static final long serialVersionUID = -6448224325778520966L;

  /**
   * DataType singleton for generic database communication methods.
   */
  public static final DataType DATA_TYPE = new DataType(MessageStatus.class);

  /**
   * Returns the bbpersist datatype for this object
   * 
   * @return DataType the data type
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Creates a new message status. Defaults: Read=false, Important=false,
   * Attachment=false, Subscribed=false, ancestor_pk1=-1, ancestor_distance=-1
   */
  public MessageStatus()
  {
    // -1 is the unset marker for ancestor, distance, position, child counts and views. The read
    // and unread counts start at 0 instead.
    _bbAttributes.setInteger("Ancestor", -1);
    _bbAttributes.setInteger("Ancestor_Distance", -1);
    _bbAttributes.setInteger("Parent_Position", -1);
    _bbAttributes.setBoolean("Read_Ind", false);
    _bbAttributes.setBoolean("Attachment_Ind", false);
    _bbAttributes.setBoolean("Important_Ind", false);
    _bbAttributes.setBoolean("Subscribed_Ind", false);
    // Topic defaults to an empty string. getTopic reads it with getString, not getSafeString.
    _bbAttributes.setString("topic", "");
    // The count getters map only a missing value to 0. A fresh status therefore reports -1 for
    // children and views until a loader sets them.
    _bbAttributes.setInteger("number_of_children", -1);
    _bbAttributes.setInteger("number_of_children_nodraft", -1);
    _bbAttributes.setInteger("Total_Views", -1);
    _bbAttributes.setFloat("Average_Rating", 0);
    _bbAttributes.setInteger("TotalCount", 0);             
    _bbAttributes.setInteger("ReadCount", 0);
    _bbAttributes.setInteger("UnreadRepliesToMeCount", 0);
  }

  /**
   * Gets the PK1 of the ancestor message, or -1 if none is set.
   */
  public Integer getAncestorPK()
  {
    return _bbAttributes.getInteger("Ancestor");
  }

  public void setAncestorPK(Integer pk1)
  {
    _bbAttributes.setInteger("Ancestor", pk1);
  }
  /**
   * Loads the ancestor message from its PK1; returns null if unset or not loadable.
   */
  public Message getAncestorObject() {
    // -1 is the no-ancestor marker set by the constructor.
    long ancestor_pk = getAncestorPK();
    if(ancestor_pk == -1)
      return null;
    // Any failure to build the id or load the message is swallowed, and null is returned instead
    // of an exception.
    try
    {
      Id id = PkId.generateId(Message.DATA_TYPE, ancestor_pk);
      // A new manager is created on each call. No loaded ancestor is kept on this object.
      MessageManagerImpl messageMgrImpl = new MessageManagerImpl();
      
      return  (messageMgrImpl.loadById(id));
    }
    catch(Exception e)
    {
      return null;
    }
  }

 
  /**
   * Returns whether the current user has read the message.
   */
  public boolean getIsRead() {
    return (_bbAttributes.getBoolean("Read_Ind"));
    }
  
  public void setIsRead(boolean b) {
    _bbAttributes.setBoolean("Read_Ind", b);
  }

  /**
   * Checks if the message is flagged
   * 
   * @return boolean if the message is flagged
   */
  public boolean getIsFlagged()
  {
    return (_bbAttributes.getBoolean("Important_Ind"));
  }

  /**
   * Sets whether the message is to be flagged or not
   * 
   * @param b true to flag, false to un-flag
   */
  public void setIsFlagged(boolean b)
  {
    _bbAttributes.setBoolean("Important_Ind", b);
  }

  /**
   * Returns attachment status for the message
   * 
   * @return true if message has attachment
   */
  public boolean getHasAttachment()
  {
    return (_bbAttributes.getBoolean("Attachment_Ind"));
  }

  /**
   * Sets if the message has attachment
   * 
   * @param b true is message has attachment, else false
   */
  public void setHasAttachment(boolean b)
  {
    _bbAttributes.setBoolean("Attachment_Ind", b);
  }

  /**
   * Returns the subscription status for the message
   * 
   * @return boolean
   */

  public boolean getHasSubscription()
  {
    return (_bbAttributes.getBoolean("Subscribed_Ind"));
  }

  /**
   * Sets the status for subscription or message
   * 
   * @param b true if message has a subscription
   */
  public void setHasSubscription(boolean b)
  {
    _bbAttributes.setBoolean("Subscribed_Ind", b);
  }

  /**
   * Returns the position in immediate family - 0..n
   */
  public Integer getParentPosition()
  {
    return _bbAttributes.getInteger("Parent_Position");
  }

  /**
   * Set immediate family position
   * 
   * @param pk1
   */
  public void setParentPosition(Integer pk1)
  {
    _bbAttributes.setInteger("Parent_Position", pk1);
  }

  /**
   * Returns distance from ancestor - 0..n
   */
  public Integer getAncestorDistance()
  {
    return _bbAttributes.getInteger("Ancestor_Distance");
  }

  /**
   * Sets how far this message is from an ancestor
   * 
   * @param pk1
   */
  public void setAncestorDistance(Integer pk1)
  {
    _bbAttributes.setInteger("Ancestor_Distance", pk1);
  }

  /**
   * Sets the topic for the generic discussion board message
   * 
   * @param topic Topic for the generic db message
   */
  public void setTopic(String topic)
  {
    _bbAttributes.setString("topic", topic);
  }

  /**
   * gets the topic for the generic discussion board message
   * 
   * @return topic Topic for the generic db message
   */
  public String getTopic()
  {
    return _bbAttributes.getString("topic");
  }

  /**
   * Gets the number of children for the current message, including drafts.
   */
  public int getNumberOfChildren()
  {
    // Only null maps to 0. The constructor default of -1 is returned unchanged.
    Integer result = _bbAttributes.getInteger("number_of_children");
    if (null == result)
    {
      return 0;
    }
    
    return result;
  }

  public void setNumberOfChildren(int n)
  {
    _bbAttributes.setInteger("number_of_children",n);
  }

  /**
   * Gets the number of children for the current message, ignoring draft messages.
   */
  public int getNumberOfChildrenNoDraft()
  {
    Integer result = _bbAttributes.getInteger("number_of_children_nodraft");
    if (null == result)
    {
      return 0;
    }
    
    return result;
  }

  public void setNumberOfChildrenNoDraft(int n)
  {
    _bbAttributes.setInteger("number_of_children_nodraft",n);
  }

  /**
   * Gets the number of users who viewed the current message.
   */
  public int getTotalViews()
  {
    Integer result = _bbAttributes.getInteger("Total_Views");
    if (null == result)
    {
      return 0;
    }
    
    return result;
  }

  public void setTotalViews(int n)
  {
    _bbAttributes.setInteger("Total_Views", n);
  }

  /**
   * Gets the average rating of the current message.
   */
  public float getAverageRating()
  {
    Float result = _bbAttributes.getFloat("Average_Rating");
    if (null == result)
    {
      return 0;
    }
    
    return result;
  }

  public void setAverageRating(float n)
  {
    _bbAttributes.setFloat("Average_Rating", n);
  }
  
  /**
   * Rounds the stored average half up. For example, 3.5 gives 4, 2.5 gives 3, and 3.49 gives 3.
   */
  public int getRoundedAverageRating()
  {
    Float result = _bbAttributes.getFloat("Average_Rating");
    if (null == result)
    {
      return 0;
    }
    
    float avg = result;
    // new BigDecimal(float) keeps the exact binary value of the float, so the rounding follows
    // that value rather than its decimal text.
    BigDecimal avgDecimal = new BigDecimal(avg);
    return avgDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
  }

  /**
   * Gets the number of children for the current message.  This does NOT include self.
   * 
   * @return int Replies posted to current message.
   */
  public int getTotalCount()
  {
    Integer result = _bbAttributes.getInteger("TotalCount");
    if (null == result)
    {
      return 0;
    }
    
    return result;
  }
  
  /**
   * Gets the number of children for the current message.  This DOES include self.
   * 
   * @return int Replies posted to current message, plus one.
   */
  public int getTotalCountInclSelf()
  {
    // Adds one for the message itself. For example, 4 replies give 5.
    return getTotalCount() + 1;
  }

  public void setTotalCount(int n)
  {
    _bbAttributes.setInteger("TotalCount",n);
  }
  
  /**
   * Gets the number of children read by current user.  This does NOT include self.
   * 
   * @return int Number of replies to current message read by current user.
   */  
  public int getReadCount()
  {
    Integer result = _bbAttributes.getInteger("ReadCount");
    if (null == result)
    {
      return 0;
    }
    return result;
  }

  /**
   * Gets the number of children read by current user.  This DOES include self.
   * 
   * @return int Number of replies to current message read by current user (plus one if self is read).
   */ 
  public int getReadCountInclSelf()
  {
    if (getIsRead())
    {
      // The current user has read the message.  Therefore this count is computed
      // to include self
      return getReadCount() + 1;
    }
    else
    {
      return getReadCount();
    }
  }
  
  public void setReadCount(int n)
  {
    _bbAttributes.setInteger("ReadCount",n);
  }

  /**
   * Gets the number of children not read by current user.
   * 
   * @return int Number of replies to current message that are unread by current user.
   */
  public int getUnreadChildrenCount()
  {
    // There is no lower bound. The result goes negative if ReadCount exceeds TotalCount. For
    // example, 5 replies with 3 read give 2.
    int unreadCount = getTotalCount() - getReadCount();
    return unreadCount;
  }

  /**
   * Gets the number of children not read by current user.
   * 
   * @return int Number of replies to current message that are unread by current user,
   *         plus one if self is not read.
   */  public int getUnreadCountOfSelfAndChildren()
  {
    // With 5 replies and 3 read, an unread message gives 6 - 3 = 3 and a read one gives 6 - 4 = 2.
    int unreadCount = getTotalCountInclSelf() - getReadCountInclSelf();
    return unreadCount;
  }

  public void setUnreadRepliesToMeCount(int n)
  {
    _bbAttributes.setInteger("UnreadRepliesToMeCount",n);
  }

  public int getUnreadRepliesToMeCount()
  {
    // Defaults to 0 in the constructor, so this reads 0 until set.
    Integer result = _bbAttributes.getInteger("UnreadRepliesToMeCount");
    if (null == result)
    {
      return 0;
    }
    return result;
  }
}
