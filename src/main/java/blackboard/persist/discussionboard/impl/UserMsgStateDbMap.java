/*
 * Declares how UserMsgState fields map onto the user_msg_state table, in a single shared MAP that
 * the persisters pass to their generic query and persist helpers. The static block fills MAP once,
 * when the class loads, so every user of MAP sees all eight column mappings.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * The Class UserMsgStateDbMap.
 */
public class UserMsgStateDbMap
{
  /** Database map */
  public static final DbObjectMap MAP = new DbBbObjectMap(UserMsgState.class, "user_msg_state");

  /** Database representation if msg is subscribed */
  public static final String DB_MESSAGE_SUBSCRIBED = "Y";

  /** Database representation if msg is not subscribed */
  public static final String DB_MESSAGE_UNSUBSCRIBED = "N";

  /**
   * Each mapping pairs a field name, which queries use as criteria keys such as "msgmain_id" or
   * "user_id", with its column name, so renaming either side breaks those queries.
   */
  static
  {
    // The primary key pk1 takes different use flags from every other mapping, all of which use
    // INPUT for both.
    MAP.addMapping(new IdMapping("id", UserMsgState.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("msgmain_id", Message.DATA_TYPE, "msgmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("user_id", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    // important_ind and subscribed_ind are mapped as plain strings, unlike read_state_ind;
    // DB_MESSAGE_SUBSCRIBED and DB_MESSAGE_UNSUBSCRIBED hold the Y and N forms for the subscribed
    // column.
    MAP.addMapping(new StringMapping("important_ind", "important_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("msg_read_count", "msg_read_count", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("rating", "rating", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("subscribed_ind", "subscribed_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("read_state_ind", "read_state_ind", Use.INPUT, Use.INPUT, false));
  }
}
