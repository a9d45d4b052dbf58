/*
 * Attribute keys for UserMsgState, which reads and writes each of them through _bbAttributes. USER
 * holds a User object rather than a plain value.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * Attribute names for a user's state on a discussion message.
 */
@PublicAPI
@Prerelease
public interface UserMsgStateDef extends BbObjectDef
{

  public static final String MSGMAIN_ID = "msgmain_id";
  public static final String MSG_READ_COUNT = "msg_read_count";
  public static final String RATING = "rating";
  public static final String IMPORTANT_IND = "important_ind";
  public static final String USER_ID = "user_id";
  public static final String SUBSCRIBED_IND = "subscribed_ind";
  public static final String READ_STATE_IND = "read_state_ind";
  public static final String USER = "user";
}
