/*
 * Declares the shared mapping between CourseMessageFile objects and the course_msg_files table,
 * filled once by the static block when the class loads; CourseMessageFileDAO.persist uses MAP to
 * write the reference record.
 */
package blackboard.data.message.dao;

import blackboard.data.content.ContentFile;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFile;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;

public class CourseMessageFileDbMap
{
  public static final DbObjectMap MAP = new ReflectionObjectMap(CourseMessageFile.class, "course_msg_files");

  static
  {
    MAP.addMapping(new IdMapping("id", CourseMessageFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // fileId must hold the saved ContentFile id before insert, which CourseMessageFileDAO.persist
    // sets after persisting the physical file record.
    MAP.addMapping(new IdMapping("fileId", ContentFile.DATA_TYPE, "files_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping("courseMessageId", CourseMessage.DATA_TYPE, "course_msg_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false));
  }
}
