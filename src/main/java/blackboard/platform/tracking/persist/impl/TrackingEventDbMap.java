/*
 * Describes how TrackingEvent objects are stored in the activity_accumulator table by filling one
 * shared DbObjectMap. Three static blocks run in source order when the class loads and add
 * mappings to that map. The first adds the primary key and the foreign keys to content, course,
 * user, forum and group. The second adds the scalar columns, and the third adds an enum mapping
 * that stores the event type as a string. Persistence code reads MAP; the class itself has no
 * methods.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.tracking.data.TrackingEvent;

public class TrackingEventDbMap
{

  /**
   * Map
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(TrackingEvent.class, "activity_accumulator");

  /**
   * ID Mapping
   */
  static
  {
    // The pk1 mapping is the only one built with OUTPUT and NONE and a final flag of true; every
    // other mapping here passes INPUT twice and false.
    MAP
        .addMapping(new IdMapping("id", TrackingEvent.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "content_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    MAP
        .addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "course_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
            false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "user_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP
        .addMapping(new IdMapping("ForumId", Forum.DATA_TYPE, "forum_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP
        .addMapping(new IdMapping("GroupId", Group.DATA_TYPE, "group_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

  /**
   * Field mappings
   */
  static
  {
    // Unlike the other StringMapping, this one passes a sixth boolean argument, true.
    MAP.addMapping(new StringMapping("EventData", "data", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Status", "status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("SessionId", "session_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("TimeStamp", "timestamp", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

  /**
   * Enum mapping
   */
  static
  {
    // The event_type column holds strings, and each bind pairs a TrackingEvent.Type constant with
    // the string written for it. A new Type constant needs its own bind line here to be among the
    // paired values.
    BbEnumMapping mapping = new BbEnumMapping("EventType", "event_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);

    mapping.bind(TrackingEvent.Type.CONTENT_ACCESS, "CONTENT_ACCESS");
    mapping.bind(TrackingEvent.Type.COURSE_ACCESS, "COURSE_ACCESS");
    mapping.bind(TrackingEvent.Type.LOGIN_ATTEMPT, "LOGIN_ATTEMPT");
    mapping.bind(TrackingEvent.Type.LOGOUT, "LOGOUT");
    mapping.bind(TrackingEvent.Type.MODULE_ACCESS, "MODULE_ACCESS");
    mapping.bind(TrackingEvent.Type.PAGE_ACCESS, "PAGE_ACCESS");
    mapping.bind(TrackingEvent.Type.SESSION_INIT, "SESSION_INIT");
    mapping.bind(TrackingEvent.Type.SESSION_TIMEOUT, "SESSION_TIMEOUT");
    mapping.bind(TrackingEvent.Type.TAB_ACCESS, "TAB_ACCESS");
    mapping.bind(TrackingEvent.Type.STORED_PROCEDURE, "STORED_PROCEDURE");
    mapping.bind(TrackingEvent.Type.SCHEDULED_TASK, "SCHEDULED_TASK");
    mapping.bind(TrackingEvent.Type.COMMAND_LINE_TOOL, "COMMAND_LINE_TOOL");
    mapping.bind(TrackingEvent.Type.START_IMPERSONATION, "START_IMPERSONATION");
    
    // default
    mapping.setDefault(TrackingEvent.Type.PAGE_ACCESS);

    MAP.addMapping(mapping);
  }


}
