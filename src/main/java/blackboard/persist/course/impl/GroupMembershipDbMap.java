package blackboard.persist.course.impl;

import blackboard.data.course.GroupMembership;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * The mapping of {@link GroupMembership}, built from its annotations, for queries that join it.
 */
public class GroupMembershipDbMap
{
  /**
   * Built once, when the class is first used.
   */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(GroupMembership.class);
}
