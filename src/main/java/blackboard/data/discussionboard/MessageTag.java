package blackboard.data.discussionboard;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.tagging.Tag;

/**
 * Link row between one message and one tag. The no-arg constructor leaves both ids unset.
 */
@Table("msg_tag")
@PublicAPI
public class MessageTag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(MessageTag.class);

  /**
   * The def values come from MessageTagDef, so those keys and these mappings must change together.
   */
  @Column(value = "msgmain_pk1", def = MessageTagDef.MESSAGE_ID)
  @RefersTo(Message.class)
  private Id _messageId;

  @Column(value = "tag_pk1", def = MessageTagDef.TAG_ID)
  @RefersTo(Tag.class)
  private Id _tagId;

  public MessageTag()
  {
    _messageId = Id.UNSET_ID;
    _tagId = Id.UNSET_ID;
  }

  /**
   * Stores the ids exactly as given; nothing here rejects null or unset ids.
   */
  public MessageTag(Id messageId, Id tagId)
  {
    _messageId = messageId;
    _tagId = tagId;
  }

  public Id getMessageId()
  {
    return _messageId;
  }

  public void setMessageId(Id messageId)
  {
    _messageId = messageId;
  }

  public Id getTagId()
  {
    return _tagId;
  }

  public void setTagId(Id tagId)
  {
    _tagId = tagId;
  }
}
