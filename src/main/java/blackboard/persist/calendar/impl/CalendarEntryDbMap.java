/*
 * Builds one static DbObjectMap, once at class load, binding CalendarEntry properties to columns
 * of the calendar table. The map is shared, unchanging state: CalendarEntryDbPersisterImpl passes
 * it both to doPersist and to the DeleteProcedureQuery it builds, so any column added or renamed
 * here changes what those calls touch.
 */
package blackboard.persist.calendar.impl;

import blackboard.data.calendar.CalendarEntry;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class CalendarEntryDbMap
{
  // the map
  public static final DbObjectMap MAP;


  static
  {
    MAP = new DbBbObjectMap(CalendarEntry.class, "calendar");

    MAP.addMapping(new IdMapping("id", CalendarEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // modifiedDate takes NONE for both uses, unlike the data columns below, which take INPUT for
    // both.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping("CreatorUserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // event_type holds one letter per type, so a new CalendarEntry.Type needs its own bind call
    // here, and each letter must stay unique.
    BbEnumMapping mapping = new BbEnumMapping("Type", "event_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    mapping.bind(CalendarEntry.Type.PERSONAL, "P");
    mapping.bind(CalendarEntry.Type.COURSE, "C");
    mapping.bind(CalendarEntry.Type.INSTITUTION, "I");
    // Names Type.DEFAULT as the fallback value for this mapping.
    mapping.setDefault(CalendarEntry.Type.DEFAULT);
    MAP.addMapping(mapping);
    MAP.addMapping(new StringMapping("Title", "subject", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Location", "location", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Description spans two columns: message holds the text and text_format_type holds its format.
    MAP.addMapping(new FormattedTextClobMapping("Description", "message", "text_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
