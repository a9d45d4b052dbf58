package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

/**
 * Domain object representing a conversation.  This object is used for
 * grouping related users for a conversation.  At a basic level, it acts
 * like an email thread, just the same as a thread of emails.
 *
 */
@Table("conversation")
public class ConversationMetadata extends AbstractIdentifiable implements Comparable<ConversationMetadata>
{
  /**
   * Data type
   */
  public static final DataType DATA_TYPE = new DataType(ConversationMetadata.class);
  
  /**
   *  flag stating if conversation is broadcast
   */
  @Column(value = "broadcast_ind")
  private boolean _broadcast;

  /**
   * flag stating if conversation is a reply
   */
  @Column(value = "reply_ind")
  private boolean _reply;
  
  /**
   * The course cannot be changed once the row is saved; updates skip this column.
   */
  @Column(value = "crsmain_pk1")
  @UpdateUse(Use.None)
  @RefersTo(Course.class)
  private Id _courseId;
  
  public boolean isBroadcast()
  {
    return _broadcast;
  }

  public void setBroadcast(boolean broadcast)
  {
    this._broadcast = broadcast;
  }

  public boolean isReply()
  {
    return _reply;
  }

  public void setReply(boolean reply)
  {
    this._reply = reply;
  }
  
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    this._courseId = courseId;
  }

  /**
   * Hash and equality both use only the id, so two instances with the same id are interchangeable
   * in sets and maps. An instance with a null id throws here.
   */
  @Override
  public int hashCode()
  {
    return getId().hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // Exact class match, so a subclass instance never equals a ConversationMetadata.
    if (obj == null || getClass() != obj.getClass())
      return false;
    ConversationMetadata that = (ConversationMetadata) obj;
    return this.getId().equals(that.getId());
  }

  @Override
  public int compareTo(ConversationMetadata o)
  {
    // Ordering follows the id and agrees with equals.
    return this.getId().compareTo(o.getId());
  }
}
