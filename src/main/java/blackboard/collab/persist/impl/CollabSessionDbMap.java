/*
 * Maps CollabSession properties to columns of the collab_session table. The loader's where and
 * order names refer to the first argument of these mappings.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabSession;
import blackboard.data.course.Course;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class CollabSessionDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( CollabSession.class, "collab_session" );

  /**
   * Runs once, when the class is first used and after MAP is assigned, so every query built on MAP
   * sees all six mappings.
   */
  static
  {
    MAP.addMapping( new IdMapping( "id", CollabSession.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    // The course id is typed with Course.DATA_TYPE and kept in column crsmain_pk1.
    MAP.addMapping( new IdMapping( "CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "Title", "title", Use.INPUT, Use.INPUT, false, true ) );
    MAP.addMapping( new BooleanMapping( "IsAvailable", "is_available", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "StartDate", "start_date", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "EndDate", "end_date", Use.INPUT, Use.INPUT, false ) );
  }
}
