/*
 * Describes how Task properties map onto the tasks table, filled once in a static block after MAP
 * is created. The three enum properties are stored as one-letter codes. Those letters are the
 * values the raw SQL in TaskDbPersisterImpl and TaskManagerImpl writes and filters on, so the
 * bindings and that SQL must change together.
 */
package blackboard.persist.task.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress.Status;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class TaskDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Task.class, "tasks");
  
  static
  {
    MAP.addMapping(new IdMapping("id", Task.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("CreatorUserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.NONE, false));
    // Task type
    BbEnumMapping mapping = new BbEnumMapping("Type", "task_type", Use.INPUT, Use.NONE, false);
    // C, P and G are the task_type values tested by the safe delete statements in
    // TaskDbPersisterImpl and by the group status updates in TaskManagerImpl.
    mapping.bind(Task.Type.COURSE, "C");
    mapping.bind(Task.Type.PERSONAL, "P");
    mapping.bind(Task.Type.GROUP, "G");
    mapping.setDefault(Task.Type.DEFAULT);
    MAP.addMapping(mapping);
    
    MAP.addMapping(new CalendarMapping("DueDate", "duedate", Use.INPUT, Use.INPUT, false));
    
    // Task Priority
    mapping = new BbEnumMapping("Priority", "priority", Use.INPUT, Use.INPUT, false);
    mapping.bind(Task.Priority.LOW, "L");
    mapping.bind(Task.Priority.NORMAL, "N");
    mapping.bind(Task.Priority.HIGH, "H");
    // The priority default is the normal Task.Priority value.
    mapping.setDefault(Task.Priority.NORMAL);
    MAP.addMapping(mapping);
    
    MAP.addMapping(new StringMapping("Title", "subject", Use.INPUT, Use.INPUT, false, true));
    // Description spans two columns: the text in description and its format in text_format_type.
    MAP.addMapping(new FormattedTextClobMapping("Description", "description", "text_format_type", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("updatedUserId", User.DATA_TYPE, "last_updater_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("groupId", Group.DATA_TYPE, "groups_pk1", Use.INPUT, Use.NONE, false));
    // Task status
    BbEnumMapping statusMapping = new BbEnumMapping("status","status", Use.INPUT, Use.INPUT, false);
    // TaskManagerImpl writes status as the first character of Status.getName(), inserts 'N' for
    // new progress rows and drops completed tasks with status<>'C', so these letters must match
    // those codes.
    statusMapping.bind(Status.NOT_STARTED, "N");
    statusMapping.bind(Status.IN_PROGRESS, "I");
    statusMapping.bind(Status.COMPLETED, "C");
    statusMapping.setDefault(Status.DEFAULT);
    MAP.addMapping(statusMapping);
  }
}
