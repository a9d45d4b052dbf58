/*
 * Describes how Announcement properties map onto columns of the announcements table, built once
 * when the class initializes. Persisters work from the shared MAP, as persistSimple and deleteById
 * in AnnouncementDbPersisterImpl do. Each mapping pairs a property name with a column, two
 * Mapping.Use values and flags. The enum-typed columns are stored as one-letter codes and each has
 * a default set.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

public class AnnouncementDbMap
{
  /**
   * Every mapping is added by the static block below, which finishes before any other class can
   * read MAP.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Announcement.class, "announcements");

  static
  {
    // Only the primary key pk1 uses OUTPUT and NONE, and it is the only IdMapping whose last
    // argument is true.
    MAP.addMapping(new IdMapping("id", Announcement.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new IdMapping("CreatorUserId", User.DATA_TYPE, "users_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new StringMapping("Title", "subject", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));

    MAP.addMapping(new CalendarMapping("RestrictionStartDate", "start_date",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new CalendarMapping("RestrictionEndDate", "end_date",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsPermanent", "permanent_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Body spans two columns: the text goes in announcement and its format in text_format_type.
    MAP.addMapping(new FormattedTextClobMapping("Body", "announcement", "text_format_type",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new PositionMapping("OrderNum", "order_num", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    MAP.addMapping(new StringMapping("TitleColor", "subject_color", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    // Type is stored as "C" for COURSE or "S" for SYSTEM, with Announcement.Type.DEFAULT as the
    // default.
    BbEnumMapping m = new BbEnumMapping("Type", "announcement_type", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false);
    m.bind(Announcement.Type.COURSE, "C");
    m.bind(Announcement.Type.SYSTEM, "S");
    m.setDefault(Announcement.Type.DEFAULT);
    MAP.addMapping(m);

    // Priority uses "S", "I" and "U" for STANDARD, IMPORTANT and URGENT. "S" means SYSTEM in the
    // type column but STANDARD here, so the column decides what the letter stands for.
    BbEnumMapping mPriority = new BbEnumMapping("Priority", "announcement_priority", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false);
    mPriority.bind(Announcement.Priority.STANDARD, "S");
    mPriority.bind(Announcement.Priority.IMPORTANT, "I");
    mPriority.bind(Announcement.Priority.URGENT, "U");
    mPriority.setDefault(Announcement.Priority.DEFAULT);
    MAP.addMapping(mPriority);

    MAP.addMapping(new StringMapping("Audience", "audience", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("ShowOnLogin", "show_on_login", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowOnCourses", "show_on_courses", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("PushNotify", "push_notify", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastSmsSentDate", "last_sms_date", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastTextToVoiceMsgSentDate", "last_t2v_date", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // createdDate and modifiedDate are the only mappings with NONE for both uses. Every column
    // other than pk1 uses INPUT for both.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE,
        Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE,
        Mapping.Use.NONE, false));
  }
}
