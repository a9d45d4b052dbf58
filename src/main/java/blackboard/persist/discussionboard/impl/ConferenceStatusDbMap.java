/*
 * Maps three integer counts (forums, participants and messages) from result columns onto a
 * ConferenceStatus, and each property is named exactly like its column.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.ConferenceStatus;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

public class ConferenceStatusDbMap
{
  /**
   * The table name is empty, so this map carries only the column bindings below.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(ConferenceStatus.class, "");

  static
  {
    MAP.addMapping(new IntegerMapping("FORUM_COUNT", "FORUM_COUNT", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("PARTICIPANT_COUNT", "PARTICIPANT_COUNT", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("MSG_COUNT", "MSG_COUNT", Use.INPUT, Use.INPUT, false));

  }
}
