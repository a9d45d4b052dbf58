-- Named queries of the portal module loaders (blackboard.portal.persist.impl.ModuleDbLoaderImpl,
-- ModuleModuleCategoryDAO, blackboard.platform.plugin.impl.PlugInDbLoaderImpl). A module is shown to a user or role when one of
-- its module groups is the "everyone" group (type E) or belongs to the role.

-- @name loadModuleByIdAndRoles
SELECT $map.getColumns("m") FROM $map.getTable("m") WHERE m.pk1 = ${param.module_pk1}
   AND EXISTS (SELECT 1 FROM module_module_group mmg, module_group mg
                WHERE mmg.module_pk1 = m.pk1 AND mg.pk1 = mmg.module_group_pk1
                  AND (mg.module_group_type = 'E' OR mg.institution_roles_pk1 IN ($role_ids)))

-- @name loadModuleByIdAndUser
SELECT $map.getColumns("m") FROM $map.getTable("m") WHERE m.pk1 = ${param.module_pk1}
   AND EXISTS (SELECT 1 FROM module_module_group mmg, module_group mg
                WHERE mmg.module_pk1 = m.pk1 AND mg.pk1 = mmg.module_group_pk1
                  AND (mg.module_group_type = 'E'
                       OR mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.users_pk1})))

-- @name loadAllAddableForUser
SELECT $map.getColumns("m"), $map2.getColumns("c") FROM $map.getTable("m")
  LEFT JOIN module_module_category mmc ON mmc.module_pk1 = m.pk1
  LEFT JOIN $map2.getTable("c") ON c.pk1 = mmc.category_pk1
 WHERE m.install_available = 'Y' AND m.enabled_ind = 'Y' AND m.user_addable_ind = 'Y'
#if($isCategorySearch)
   AND mmc.category_pk1 = ${param.category_pk1}
#end
   AND EXISTS (SELECT 1 FROM module_module_group mmg, module_group mg
                WHERE mmg.module_pk1 = m.pk1 AND mg.pk1 = mmg.module_group_pk1
                  AND (mg.module_group_type = 'E'
                       OR mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.users_pk1})))
 ORDER BY m.title

-- @name loadAllUserAddableByLayoutId
-- The user is the layout's owner (none for a default layout, which shows the modules for everyone).
SELECT $map.getColumns("m"), $map2.getColumns("c") FROM $map.getTable("m")
  LEFT JOIN module_module_category mmc ON mmc.module_pk1 = m.pk1
  LEFT JOIN $map2.getTable("c") ON c.pk1 = mmc.category_pk1
 WHERE m.install_available = 'Y' AND m.enabled_ind = 'Y' AND m.user_addable_ind = 'Y'
#if($isCategorySearch)
   AND mmc.category_pk1 = ${param.category_pk1}
#end
   AND m.pk1 NOT IN (SELECT ml.module_pk1 FROM module_layout ml WHERE ml.layout_pk1 = ${param.layout_pk1})
   AND EXISTS (SELECT 1 FROM module_module_group mmg, module_group mg
                WHERE mmg.module_pk1 = m.pk1 AND mg.pk1 = mmg.module_group_pk1
                  AND (mg.module_group_type = 'E'
                       OR mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u, layout l
                                                        WHERE l.pk1 = ${param.layout_pk1} AND u.pk1 = l.users_pk1)))
 ORDER BY m.title

-- @name loadNumDisabledAndNoModuleGroupModulesByPluginId
SELECT count(*) FROM module m WHERE m.plugins_pk1 = ${param.plugin_pk1} AND m.enabled_ind = 'N'
   AND NOT EXISTS (SELECT 1 FROM module_module_group mmg WHERE mmg.module_pk1 = m.pk1)

-- @name loadUserManageableByEntitlementAndCategoryId
-- The modules a user manages with the entitlement: all of them when the user's system role holds
-- it, else those the user is an administrator of; with their categories, narrowed to one category
-- or to the modules of none.
SELECT $map.getColumns("m"), $map2.getColumns("c") FROM $map.getTable("m")
  LEFT JOIN module_module_category mmc ON mmc.module_pk1 = m.pk1
  LEFT JOIN $map2.getTable("c") ON c.pk1 = mmc.category_pk1
 WHERE (EXISTS (SELECT 1 FROM users u JOIN system_roles_entitlement sre ON sre.system_role = u.system_role
                 WHERE u.pk1 = ${param.userId} AND sre.entitlement_uid = ${param.entitlementUid})
        OR EXISTS (SELECT 1 FROM module_admin ma WHERE ma.module_pk1 = m.pk1 AND ma.users_pk1 = ${param.userId}))
#if($isCategorySearch)
   AND mmc.category_pk1 = ${param.categoryId}
#end
#if($uncategorized)
   AND mmc.pk1 IS NULL
#end
 ORDER BY m.title
