/*
 * Maps Forum objects to the forum_main table for the shared persistence base classes, binding each
 * property to its column, along with a letter code for the post-first setting.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

public class ForumDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Forum.class, "forum_main");

  static
  {
    // The primary key pk1 is typed as a Forum id.
    MAP.addMapping(new IdMapping("id", Forum.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // The created and modified dates use Use.NONE in both directions, unlike the other columns.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // ConferenceId ties each forum to its conference through confmain_pk1, the same key name that
    // the conference reposition procedure takes.
    MAP.addMapping(new IdMapping("ConferenceId", Conference.DATA_TYPE, "confmain_pk1", Use.INPUT, Use.INPUT, false));
    // order_num holds the forum's position.
    MAP.addMapping(new PositionMapping("Position", "order_num", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "name", Use.INPUT, Use.INPUT, false, true));
    // The description text and its format type are kept in two separate columns.
    MAP.addMapping(new FormattedTextClobMapping("Description", "description", "text_format_type", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    BbEnumMapping mapping =
      new BbEnumMapping("PostFirst", "post_first", Use.INPUT, Use.INPUT, false);
    // Each post-first setting is stored as one letter, and the bindings must stay distinct so that
    // a stored letter reads back to a single setting.
    mapping.bind(Forum.postFirstSetting.FORUM, "F");
    mapping.bind(Forum.postFirstSetting.THREAD, "T");
    mapping.bind(Forum.postFirstSetting.NO_POST_FIRST, "N");
    mapping.setDefault(Forum.postFirstSetting.DEFAULT);
    MAP.addMapping(mapping);
    
    MAP.addMapping(new CalendarMapping("startDate","start_date",Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new CalendarMapping("endDate","end_date",Use.INPUT,Use.INPUT,false));
    // UUID is the only mapping here whose second Use is NONE.
    MAP.addMapping(new StringMapping("UUID", "uuid", Use.INPUT,Use.NONE, false));
  }
}
