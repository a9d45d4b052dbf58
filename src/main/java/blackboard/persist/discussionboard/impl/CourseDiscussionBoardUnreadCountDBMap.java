/*
 * Maps rows of per-course unread discussion counts onto CourseDiscussionBoardUnreadCount. It binds
 * two integer counts, the course id and the course name, and each property is named like its
 * column.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.course.Course;
import blackboard.data.discussionboard.CourseDiscussionBoardUnreadCount;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class CourseDiscussionBoardUnreadCountDBMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseDiscussionBoardUnreadCount.class, "");

  static
  {
    MAP.addMapping(new IntegerMapping("totalUnreadMessageCount", "totalUnreadMessageCount", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("unreadMessageCount", "unreadMessageCount", Use.INPUT, Use.INPUT, false));
    // The Course data type makes the column value come back as a course Id.
    MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "courseId", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("courseName", "courseName", Use.INPUT, Use.INPUT, false, false));
  }
}
