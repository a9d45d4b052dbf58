/*
 * Describes how Layout properties map to columns of the layout table, as one shared map filled
 * once in a static block. The loader, the persister and their queries read this map to build
 * selects, deletes and column lists. Property names such as "id" and "LayoutFamilyId" must
 * therefore match the names those callers pass.
 */
package blackboard.portal.persist.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;

public class LayoutDbMap
{
  /**
   * Filled by the static block below during class initialization, so all mappings are present
   * before any caller can read MAP.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Layout.class, "layout");

  static
  {
    MAP.addMapping(new IdMapping("id", Layout.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("LayoutFamilyId", LayoutFamily.DATA_TYPE, "layout_family_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("DefaultInd", "default_ind", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new StringMapping("UIStyle", "layout_ui_style", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("MenuUIStyle", "menu_layout_ui_style", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("MenuColumnWidth", "menu_column_width", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ContentColumn1", "content_column_1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ContentColumn2", "content_column_2", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ContentColumn3", "content_column_3", Use.INPUT, Use.INPUT, false));

    // The layout_type column stores one-letter codes: COURSE as "C", DEFAULT_LAYOUT as "D" and
    // USER as "U"; Layout.Type.DEFAULT is registered as the fallback value.
    BbEnumMapping ltMap = new BbEnumMapping("LayoutType", "layout_type", Use.INPUT, Use.INPUT, false);
    ltMap.bind(Layout.Type.COURSE, "C");
    ltMap.bind(Layout.Type.DEFAULT_LAYOUT, "D");
    ltMap.bind(Layout.Type.USER, "U");
    ltMap.setDefault(Layout.Type.DEFAULT);
    MAP.addMapping(ltMap);

    // The menu width type is stored as "P" for PERCENTAGE and "X" for PIXEL, with DEFAULT
    // registered as the fallback value.
    BbEnumMapping lmwtMap = new BbEnumMapping("MenuColumnWidthType", "menu_column_width_type", Use.INPUT, Use.INPUT, false);
    lmwtMap.bind(Layout.MenuColumnWidthType.PERCENTAGE, "P");
    lmwtMap.bind(Layout.MenuColumnWidthType.PIXEL, "X");
    lmwtMap.setDefault(Layout.MenuColumnWidthType.DEFAULT);
    MAP.addMapping(lmwtMap);
  }
}
