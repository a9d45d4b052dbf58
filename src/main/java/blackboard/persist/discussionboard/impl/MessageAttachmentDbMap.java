package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * The <code>MessageAttachmentDbMap</code> is object relational map for <code>MessageAttachment</code>s
 */
public class MessageAttachmentDbMap
{
  /**
   * Maps MessageAttachment onto msg_attachment. msgmain_pk1 ties each row to its parent message.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(MessageAttachment.class, "msg_attachment");
  
  static
  {
    // The id is produced by the database on insert and read back from pk1. It is never written
    // from the object.
    MAP.addMapping(new IdMapping("id", Message.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // createdDate is NONE on both uses, so it is neither read nor written through this map.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping("ParentMsgId", Message.DATA_TYPE, "msgmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The attachment file spans three columns: the file name, its size in m_size, and link_name.
    MAP.addMapping(new BbFileMapping("File", "attachment", "m_size", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("MsgHasEmbeds", "msg_has_embeds", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
