/*
 * Maps CourseToc properties to columns of the course_toc table, and builds the whole map once in a
 * static initializer. The property names registered here are the strings the loader passes to
 * addWhere and addOrderBy, and the persister uses the same map for writes. TARGET_TYPE_MAPPING
 * converts each Target constant to the string stored in target_type, and is kept public on its
 * own.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Database map for CourseToc.
 *
 */
public class CourseTocDbMap
{
  /**
   * Shared by CourseTocDbLoaderImpl and CourseTocDbPersisterImpl; renaming a property here breaks
   * the string lookups in those classes.
   */
  public static final DbObjectMap MAP;
  /**
   * Exposed separately from MAP so that other code can reach the Target-to-string bindings.
   */
  public static final BbEnumMapping TARGET_TYPE_MAPPING;

  /**
   * Runs once, when the class is first used, so MAP is fully populated before any query reads it.
   */
  static
  {
    MAP = new DbBbObjectMap(CourseToc.class, "course_toc");

    // id
    MAP.addMapping(new IdMapping("id", CourseToc.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // CourseId
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // ContentId
    MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //Label
    MAP.addMapping(new StringMapping("Label", "label",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    //Url
    MAP.addMapping(new StringMapping("Url", "href", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //TargetType
    TARGET_TYPE_MAPPING = new BbEnumMapping("TargetType", "target_type",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false);

    // Several stored strings differ from the constant names: CONTENT is stored as CONTENT_LINK,
    // STAFF_INFO as STAFF and URL as HREF. Changing either side changes how existing rows are
    // read.
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.APPLICATION, "APPLICATION");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.CONTENT, "CONTENT_LINK");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.CONTENT_ITEM, "CONTENT_ITEM_LINK");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.LINK, "LINK");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.STAFF_INFO, "STAFF");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.URL, "HREF");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.DIVIDER, "DIVIDER");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.MODULE, "MODULE");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.SUBHEADER, "SUBHEADER");
    // DEFAULT has no string of its own; setDefault registers it as the mapping's fallback value.
    TARGET_TYPE_MAPPING.setDefault(CourseToc.Target.DEFAULT);
    // Added only after all binds, so the mapping is complete when it is registered.
    MAP.addMapping(TARGET_TYPE_MAPPING);

    //Position
    MAP.addMapping(new PositionMapping("Position", "position",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //LaunchInNewWindow
    MAP.addMapping(new BooleanMapping("LaunchInNewWindow", "launch_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //IsEnabled
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //IsEntryPoint
    MAP.addMapping(new BooleanMapping("IsEntryPoint", "entry_point_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //AllowObservers
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //InternalHandle
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //AllowGuests
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
