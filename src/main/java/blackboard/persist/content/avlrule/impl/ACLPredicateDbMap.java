/*
 * Builds the three table maps for the members of an access-control criteria: users, groups and
 * portal roles. Each map comes from the same private builder, so all three share one layout of a
 * pk1 id, the owning criteria's key and one member key. They differ only in class, table and
 * member column. The loaders and persisters in this package query and write through these maps.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.course.Group;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps the members of an access-control (ACL) availability criteria: the users, groups and portal
 * roles that meet it.
 */
public class ACLPredicateDbMap
{
  public static final DbObjectMap USER_MAP = build(ACLUserPredicate.class, "avl_acl_user", ACLUserPredicate.DATA_TYPE, "UserId", User.DATA_TYPE, "users_pk1");

  public static final DbObjectMap GROUP_MAP = build(ACLGroupPredicate.class, "avl_acl_group", ACLGroupPredicate.DATA_TYPE, "GroupId", Group.DATA_TYPE, "groups_pk1");

  public static final DbObjectMap PORTAL_ROLE_MAP = build(ACLPortalRolePredicate.class, "avl_acl_role", ACLPortalRolePredicate.DATA_TYPE, "PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1");

  /**
   * The member and column arguments name the third property and its column; for example, GROUP_MAP
   * passes GroupId and groups_pk1, which is why its loader can filter on "GroupId".
   */
  private static DbObjectMap build(Class<?> cls, String table, DataType type, String member, DataType memberType, String column)
  {
    DbObjectMap map = new DbBbObjectMap(cls, table);
    // The row's own key is the only mapping built with the last flag set to true, and it uses
    // OUTPUT and NONE where the foreign keys below use INPUT for both.
    map.addMapping(new IdMapping("id", type, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Every member row points back to one availability criteria through avl_crit_pk1, which is
    // what each loadByCriteriaId filters on.
    map.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping(member, memberType, column, Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }
}
