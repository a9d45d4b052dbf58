/*
 * Defines two static table mappings for CategoryRoleAssociation objects: one for course categories
 * in gateway_categories_roles and one for organization categories in community_categories_roles.
 * The static block registers the same three properties on each map, which differ only in table,
 * category key column and category data type. CourseCategoryDbLoaderImpl builds its association
 * select lists and unmarshallers from GC_MAP under the alias gcr.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Holds database mappings for category role associations.
 */
public class CategoryRoleAssociationDbMap
{
  /**
   * Used by the course category loader for both the association columns and the table name.
   */
  public static final DbObjectMap GC_MAP = new DbBbObjectMap(CategoryRoleAssociation.class, "gateway_categories_roles");

  public static final DbObjectMap CC_MAP = new DbBbObjectMap(CategoryRoleAssociation.class, "community_categories_roles");

  static
  {
    // id is the only mapping with OUTPUT as its first use and true as its last argument, the same
    // pattern as the id mapping in CourseCategoryDbMap.
    GC_MAP.addMapping(new IdMapping("id", CategoryRoleAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.INPUT, true));
    GC_MAP.addMapping(new IdMapping("categoryId", BbCourseCategory.DATA_TYPE, "gateway_categories_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    GC_MAP.addMapping(new IdMapping("portalRoleId", CategoryRoleAssociation.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    CC_MAP.addMapping(new IdMapping("id", CategoryRoleAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.INPUT, true));
    // Here categoryId holds an organization category id, unlike the course category id held in
    // GC_MAP.
    CC_MAP.addMapping(new IdMapping("categoryId", BbOrganizationCategory.DATA_TYPE, "community_categories_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    CC_MAP.addMapping(new IdMapping("portalRoleId", CategoryRoleAssociation.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

}
