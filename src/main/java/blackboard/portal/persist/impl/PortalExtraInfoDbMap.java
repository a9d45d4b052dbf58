/*
 * Binds PortalExtraInfo properties to columns of the portal_extra_info table in one static map.
 * The loader builds its selects from this map by these property names, and the persister passes it
 * to doPersist.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.data.PortalViewer;

/**
 * Map of PortalExtraInfo
 * 
 * @see PortalExtraInfoDbPersisterImpl
 */

public class PortalExtraInfoDbMap
{
  /**
   * Created and then filled by the static block below during class initialization, so every
   * mapping is in place before other code can read MAP.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalExtraInfo.class, "portal_extra_info");


  static {
    // The property name "id" is what loadById filters on, and it resolves to the pk1 column.
    MAP.addMapping(new IdMapping("id", PortalExtraInfo.DATA_TYPE, "pk1",
                                 Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("PortalViewerId", PortalViewer.DATA_TYPE, "portal_viewer_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.NONE, false));
    // loadByCompositeId adds a where clause on ModuleId and PortalViewerId when they are set and a
    // null test otherwise, so the module-only cached lookup reads the row whose portal_viewer_pk1
    // is null.
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.NONE, false));
    // A null or empty folder name is queried as a null folder_name, so both select the same row.
    MAP.addMapping(new StringMapping("FolderName", "folder_name",
                                     Mapping.Use.INPUT, Mapping.Use.NONE, false, true));
    // loadExtraInfoByModuleExtRefAndViewerId reads this column through raw SQL rather than through
    // this map.
    MAP.addMapping(new ExtraInfoMapping("ExtraInfo", "extra_info",
                                        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
