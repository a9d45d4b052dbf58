/*
 * Declares the attribute keys that Message uses to store and read each value in its attribute map.
 * Each getter and setter pair in Message goes through one of these names.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * The MessageDef interface specifies all the attributes / properties for the Message class
 */
@PublicAPI
public interface MessageDef extends BbObjectDef
{
  public static final String USER_ID = "UserId";
  public static final String FORUM_ID = "ForumId";
  public static final String PARENT_ID = "ParentId";
  public static final String THREAD_ID = "ThreadId";
  public static final String IS_FROM_CARTRIDGE = "IsFromCartridge";
  public static final String IS_THREAD_LOCKED = "IsThreadLocked";
  public static final String HIT_COUNT = "HitCount";
  public static final String POST_AS_ANONYMOUS = "PostAsAnonymous";
  /**
   * Nothing sets this directly; Message.setBody recomputes it by stripping markup from non-plain
   * text and counting each character entity, such as &euro;, as one character.
   */
  public static final String BODY_LENGTH = "BodyLength";
  public static final String POSTED_NAME = "PostedName";
  public static final String SUBJECT = "Subject";
  public static final String BODY = "Body";
  public static final String POST_FIRST = "PostFirst";
  /**
   * Message.getCanDeAnonymizeThread returns false for any message with a valid parent id, whatever
   * is stored under this key.
   */
  public static final String DEANONYMIZE_THREAD = "Deanonymize";
  public static final String RESPONSES = "Responses";
  public static final String ATTACHMENT = "Attachment";
  public static final String MSG_LABEL = "MessageLabel";
  public static final String LIFECYCLE = "Lifecycle";
  public static final String POST_DATE = "PostDate";
  public static final String EDIT_DATE = "EditDate";
  /**
   * Message.setUser writes the literal "User" instead of this constant, so the two strings must
   * stay equal.
   */
  public static final String USER = "User";
  public static final String TAGS = "Tags";
  public static final String STATUS = "Status";
  public static final String LINK_REF_ID = "Linkrefid";
  public static final String LAST_UPDATE_USER_ID = "LastUpdateUserId";

  public static final String USER_MSG_STATE = "UserMessageState";
  
}
