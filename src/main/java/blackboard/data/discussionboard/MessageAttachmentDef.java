package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * The MessageAttachmentDef interface specifies all the attributes / properties for the
 * MessageAttachment class
 */
@PublicAPI
public interface MessageAttachmentDef extends BbObjectDef
{
  public static final String PARENT_MSG_ID = "ParentMsgId";
  public static final String FILE = "File";
  public static final String HAS_EMBEDS = "MsgHasEmbeds";
}
