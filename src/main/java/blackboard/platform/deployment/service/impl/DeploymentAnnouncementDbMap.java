/*
 * Maps DeploymentAnnouncement objects onto the deployment_announcements table by reflection, using
 * one shared MAP instance. A static block registers four Id columns: the row's own key, plus links
 * to a deployment, an announcement and a course.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentAnnouncement;

/**
 * DeploymentAnnouncementDbMap class
 * 
 */
public class DeploymentAnnouncementDbMap extends ReflectionObjectMap
{
  /**
   * The static DeploymentAnnouncementDbMap instance
   */
  public static final DbObjectMap MAP = new DeploymentAnnouncementDbMap(DeploymentAnnouncement.class,
      "deployment_announcements");
  /**
   * Runs once when the class loads, right after MAP is built, so every user of MAP sees all four
   * mappings; addMapping changes that one shared instance.
   */
  static
  {
    // The row's own key, pk1, is the only mapping given OUTPUT and NONE and a final flag of true;
    // the three reference columns below use INPUT for both and false.
    MAP.addMapping(new IdMapping("id", DeploymentAnnouncement.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("deploymentId", Deployment.DATA_TYPE, "deployment_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("announcementId", Announcement.DATA_TYPE, "announcement_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "course_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

  /**
   * Ctor
   * 
   * @param objectClass
   * @param strTableName
   */
  public DeploymentAnnouncementDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }
}
