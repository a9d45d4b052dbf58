-- Named queries of the portal module loaders (blackboard.portal.persist.impl.ModuleDbLoaderImpl,
-- blackboard.platform.plugin.impl.PlugInDbLoaderImpl). A module is shown to a user or role when one of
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
SELECT $map.getColumns("m") FROM $map.getTable("m")
 WHERE m.install_available = 'Y' AND m.enabled_ind = 'Y' AND m.user_addable_ind = 'Y'
   AND EXISTS (SELECT 1 FROM module_module_group mmg, module_group mg
                WHERE mmg.module_pk1 = m.pk1 AND mg.pk1 = mmg.module_group_pk1
                  AND (mg.module_group_type = 'E'
                       OR mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.users_pk1})))
 ORDER BY m.title

-- @name loadAllUserAddableByLayoutId
SELECT $map.getColumns("m") FROM $map.getTable("m")
 WHERE m.install_available = 'Y' AND m.enabled_ind = 'Y' AND m.user_addable_ind = 'Y'
   AND m.pk1 NOT IN (SELECT ml.module_pk1 FROM module_layout ml WHERE ml.layout_pk1 = ${param.layout_pk1})
   AND EXISTS (SELECT 1 FROM module_module_group mmg, module_group mg
                WHERE mmg.module_pk1 = m.pk1 AND mg.pk1 = mmg.module_group_pk1
                  AND (mg.module_group_type = 'E'
                       OR mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.users_pk1})))
 ORDER BY m.title

-- @name loadNumDisabledAndNoModuleGroupModulesByPluginId
SELECT count(*) FROM module m WHERE m.plugins_pk1 = ${param.plugin_pk1} AND m.enabled_ind = 'N'
   AND NOT EXISTS (SELECT 1 FROM module_module_group mmg WHERE mmg.module_pk1 = m.pk1)
