/*
 * Builds a single static table that maps CourseMembership bean properties to columns of the
 * course_users table. MAP is filled once in the static initializer, so every entry is in place
 * before any code can read it. Each addMapping call ties a property name to one column, or to a
 * group of columns, through a type-specific mapping for ids, integers, calendars, booleans,
 * strings, clobs, files or links.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BbLinkMapping;
import blackboard.persist.impl.mapping.BbListMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.util.ArrayList;
import java.util.List;

public class CourseMembershipDbMap
{
  /**
   * Public and shared by all callers; entries are added only in the static block below.
   */
  public static final DbObjectMap MAP;
  static
  {
    MAP = new DbBbObjectMap(CourseMembership.class, "course_users");

    // pk1 is the only mapping here with a true final flag, and the only one using OUTPUT; the
    // other mappings pass the same Use value twice.
    MAP.addMapping(new IdMapping("id", CourseMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new IntegerMapping("DisplayOrder", "display_order", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Passes NONE for both uses, like the two row-status cache columns further down.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));

    // The foreign-key columns are mapped with the data type of the object they point to, such as
    // User or Course.
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The string mapping and the three clob mappings all take an extra trailing true flag that the
    // other simple mappings lack.
    MAP.addMapping(new StringMapping("Role", "role", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("UserHasHidden", "user_has_hidden_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("DueDateException", "due_date_exception", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Collects three link mappings that are registered together under the single FavoriteLinks
    // property.
    List<Mapping> list = new ArrayList<Mapping>();

    // Each link is spread over three columns with the same numeric suffix, holding its name, URL
    // and description.
    list.add(new BbLinkMapping("Link #1", "link_name_1", "link_url_1", "link_desc_1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    list.add(new BbLinkMapping("Link #2", "link_name_2", "link_url_2", "link_desc_2", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    list.add(new BbLinkMapping("Link #3", "link_name_3", "link_url_3", "link_desc_3", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BbListMapping("FavoriteLinks", list, Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The file mapping reads photo_link; its third argument is null and its trailing flag is true.
    MAP.addMapping(new BbFileMapping("ImageFile", "photo_link", null, Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new ClobMapping("Introduction", "intro", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new ClobMapping("Notes", "note", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new ClobMapping("PersonalInfo", "pinfo", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new BooleanMapping("HasCartridgeAccess", "cartridge_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ReceiveEmail", "receive_email_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IncludedInRoster", "roster_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLimitedGrader", "limited_grader_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // These two row-status columns pass NONE for both uses, unlike row_status above, which passes
    // INPUT.
    MAP.addMapping(new IntegerMapping("RowStatusCache", "row_status_cache", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new IntegerMapping("RowStatusCrsDisable", "row_status_crs_disable", Mapping.Use.NONE, Mapping.Use.NONE, false));

    MAP.addMapping(new CalendarMapping("EnrollmentDate", "enrollment_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastAccessDate", "last_access_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Mapped with Course.DATA_TYPE like CourseId, so both columns hold course ids.
    MAP.addMapping(new IdMapping("ChildCourseId", Course.DATA_TYPE, "child_crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new IntegerMapping("ColorIndex", "color_index", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
