/*
 * Binds PortalViewer properties to the portal_viewer table in a static map filled once during
 * class initialization: ids for the row, the course and the user, plus the viewer type stored as a
 * one-letter code.
 */
package blackboard.portal.persist.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.PortalViewer;

/**
 * Map of PortalViewer. 
 * 
 * @see PortalViewerDbLoaderImpl
 * @see PortalViewerDbPersisterImpl
 */

public class PortalViewerDbMap
{
  /**
   * The raw SQL in PortalExtraInfoDbLoaderImpl joins this table on pk1 and uses users_pk1 to tie a
   * viewer to a user.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalViewer.class, "portal_viewer");


  static
  {
    MAP.addMapping(new IdMapping("id", PortalViewer.DATA_TYPE, "pk1",
                                 Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The viewer type is stored as a one-letter code rather than by its enum name.
    BbEnumMapping pvtMap = new BbEnumMapping("PortalViewerType", "portal_viewer_type", 
                                             Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // Course viewers are written as C and user viewers as U.
    pvtMap.bind(PortalViewer.Type.COURSE, "C");
    pvtMap.bind(PortalViewer.Type.USER, "U");
    // PortalViewer.Type.DEFAULT is registered as this mapping's default.
    pvtMap.setDefault(PortalViewer.Type.DEFAULT);
    MAP.addMapping(pvtMap);
  }
}
