/*
 * Maps DesignTemplateCourseToc properties to columns of the design_template_item table, and builds
 * the map once in a static initializer. Many columns match CourseTocDbMap, but there is no course
 * id, content id or entry-point flag. TemplateUid, RelabelInd and ContentHandler are added.
 * DesignTemplateCourseTocDbPersisterImpl uses this map for saves and deletes.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

public class DesignTemplateCourseTocDbMap
{
  /**
   * Property names registered here are the names that query code must pass; pk1 is the row id.
   */
  public static final DbObjectMap MAP;
  /**
   * Public so that code outside the map can reach the Target-to-string bindings for design
   * template items.
   */
  public static final BbEnumMapping TARGET_TYPE_MAPPING;

  /**
   * Runs once, when the class is first used, so MAP is complete before any persister call reads
   * it.
   */
  static
  {
    // "design_template_item" is the table that every mapping below reads and writes.
    MAP = new DbBbObjectMap(DesignTemplateCourseToc.class, "design_template_item");

    // id
    MAP.addMapping(new IdMapping("id", DesignTemplateCourseToc.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    //Label
    MAP.addMapping(new StringMapping("Label", "label",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    //Url
    MAP.addMapping(new StringMapping("Url", "href", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //TemplateUid
    MAP.addMapping(new StringMapping("TemplateUid", "template_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //RelabelIndicator
    MAP.addMapping(new BooleanMapping("RelabelInd", "relabel_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //TargetType
    TARGET_TYPE_MAPPING = new BbEnumMapping("TargetType", "target_type",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // The strings match those in CourseTocDbMap for the same constants; for example, CONTENT is
    // stored as CONTENT_LINK and URL as HREF. Values therefore stay the same when entries move
    // between the two tables.
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.APPLICATION, "APPLICATION");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.CONTENT, "CONTENT_LINK");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.CONTENT_ITEM, "CONTENT_ITEM_LINK");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.LINK, "LINK");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.DIVIDER, "DIVIDER");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.SUBHEADER, "SUBHEADER");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.MODULE, "MODULE");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.STAFF_INFO, "STAFF");
    TARGET_TYPE_MAPPING.bind(DesignTemplateCourseToc.Target.URL, "HREF");
    // DEFAULT has no string of its own and is registered as the mapping's fallback value.
    TARGET_TYPE_MAPPING.setDefault(DesignTemplateCourseToc.Target.DEFAULT);

    // Added only after all binds and the default are set, so the mapping is complete when
    // registered.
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

    //AllowObservers
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //InternalHandle
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //AllowGuests
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //ContentHandler
    MAP.addMapping(new StringMapping("ContentHandler", "cnthndlr_handle",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
