/*
 * String keys naming a user's settings within one forum, added to the base object definition keys.
 * Each constant's value is the literal key, and the values mix cases and styles, so the value must
 * be used exactly as written.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Attribute names for a user's settings in a forum.
 */
@PublicAPI
public interface UserForumSettingsDef extends BbObjectDef
{

  public static final String ADMIN_IND = "AdminInd";
  public static final String ALIAS = "alias";
  public static final String DT_LAST_VISIT = "dt_last_visit";
  public static final String FORUM_ID = "ForumId";
  public static final String FORUM_ROLE = "forum_role";
  public static final String MESSAGE_SORT = "msg_sort";
  public static final String SEARCH_SORT = "srch_sort";
  public static final String SUBSCRIBED_IND = "subscribed_ind";
  /**
   * The value of USER_ID differs from its constant name; lookups by raw string must use this
   * value.
   */
  public static final String USER_ID = "users_pk1";
  public static final String USER = "user";
}
