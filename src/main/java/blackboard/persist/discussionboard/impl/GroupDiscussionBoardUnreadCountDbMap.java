package blackboard.persist.discussionboard.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.GroupDiscussionBoardUnreadCount;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class GroupDiscussionBoardUnreadCountDbMap
{
  /**
   * An empty table name means this map only reads query results into
   * GroupDiscussionBoardUnreadCount, and every column is a result alias.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(GroupDiscussionBoardUnreadCount.class, "");

  static
  {
    // Every mapping is INPUT on both uses, so these fields are only filled from result columns and
    // never written.
    MAP.addMapping(new IntegerMapping("unreadMessageCount", "unreadMessageCount", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "courseId", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("courseName", "courseName", Mapping.Use.INPUT, Mapping.Use.INPUT, false, false));
    MAP.addMapping(new IdMapping("groupId", Group.DATA_TYPE, "groupId", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("groupName", "groupName", Mapping.Use.INPUT, Mapping.Use.INPUT, false, false));
  }
}
