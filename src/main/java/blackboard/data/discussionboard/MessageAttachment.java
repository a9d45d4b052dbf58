/*
 * Holds the file attached to a discussion message, with the parent message id and an embeds flag.
 * Values live in the inherited attribute map under the MessageAttachmentDef keys. validate()
 * requires a set parent id, and createMessageIdFilter selects the attachments of one message.
 */
package blackboard.data.discussionboard;

import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class MessageAttachment extends BbObject
{
  private static final long serialVersionUID = -2345175683691636931L;

  public MessageAttachment()
  {
    _bbAttributes.setId(MessageAttachmentDef.PARENT_MSG_ID, Id.UNSET_ID);
    _bbAttributes.setObject(MessageAttachmentDef.FILE, BbFile.UNSET_FILE);
    // The embeds flag starts true, so a new attachment reports embeds until setMsgHasEmbeds(false)
    // is called.
    _bbAttributes.setBoolean(MessageAttachmentDef.HAS_EMBEDS, true);
  }

  public Id getParentMsgId()
  {
    return _bbAttributes.getSafeId(MessageAttachmentDef.PARENT_MSG_ID);
  }

  public void setParentMsgId(Id iParentMsgId)
  {
    _bbAttributes.setId(MessageAttachmentDef.PARENT_MSG_ID, iParentMsgId);
  }

  public BbFile getFile()
  {
    return (BbFile) _bbAttributes.getObject(MessageAttachmentDef.FILE);
  }

  public void setFile(BbFile file)
  {
    _bbAttributes.setObject(MessageAttachmentDef.FILE, file);
  }

  public boolean getMsgHasEmbeds()
  {
    return _bbAttributes.getSafeBoolean(MessageAttachmentDef.HAS_EMBEDS);
  }

  public void setMsgHasEmbeds(boolean b)
  {
    _bbAttributes.setBoolean(MessageAttachmentDef.HAS_EMBEDS, b);
  }

  public static final DataType DATA_TYPE = new DataType(MessageAttachment.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // The parent message id is the only field checked; the file and the embeds flag are not
    // validated.
    if (!getParentMsgId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set.",
          "ParentMessageId value must be set."));
    }

    // If there are warnings, throw an exception back to the caller
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
  
  public static final ListFilter createMessageIdFilter(Id parentMsgId)
  {
    // The getter is named by a string, so renaming getParentMsgId would break this filter without
    // any compile error; the filter keeps attachments whose parent id equals parentMsgId.
    return new GenericFieldFilter("getParentMsgId", MessageAttachment.class, parentMsgId,
        ListFilter.Comparison.EQUALS);
  }

}
