package blackboard.platform.security.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;

/**
 * Source for the DomainAdminDbMap
 */
public class DomainAdminDbMap
{
  /**
   * Mappings are added in the static block below, and the order they are added in sets the order
   * of parameter indexes.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(DomainAdmin.class, "domain_admin");

  /*
   * static initialization method for the data mapping;
   * The order of these declarations is VERY important, as PreparedStatement
   * parameter indexes depend upon it.  The order should be:
   *
   *   IdMapping
   *   CalendarMapping   -  DTCREATED
   *   CalendarMapping   -  DTMODIFIED
   *   IdMapping         -  USER_PK1
   *   StringMapping     -  SYSTEM_ROLE
   *   IdMapping         -  DOMAIN_PK1
   *
   */
  static
  {
    // The id is only an output value, set from the database when a row is inserted.
    MAP.addMapping(new IdMapping("id",  DomainAdmin.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,true));
    // Dates use NONE for both insert and update, so they take no parameter slot.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping("userId",  User.DATA_TYPE, "user_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The role is stored as a string key in the system_role column, which joins to system_roles.
    MAP.addMapping(new StringMapping("roleId",  "system_role", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("domainId", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
  }
}
