-- Named queries of portal tabs and tab groups (blackboard.persist.navigation.impl.TabDAO, TabGroupDAO,
-- TabTabGroupDAO). A tab or tab group restricted to roles is shown to users holding one of its
-- institution roles (primary role in users, secondary roles in user_roles).

-- @name loadAllTabGroupsForUser
SELECT $map.getColumns("g") FROM tab_group g
 WHERE g.restrict_to_roles IS DISTINCT FROM 'Y'
    OR EXISTS (SELECT 1 FROM tab_group_inst_roles r
                WHERE r.tab_group_pk1 = g.pk1
                  AND (r.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.userId})
                       OR r.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = ${param.userId})))
 ORDER BY g."position", g.pk1

-- @name loadParentTabGroupsByTabId
SELECT $map.getColumns("g") FROM tab_group g JOIN tab_tab_group tg ON tg.tab_group_pk1 = g.pk1
 WHERE tg.tab_pk1 = ${param.tabId}
 ORDER BY g."position", g.pk1

-- @name loadAvailableTabTabGroupsForUser
SELECT $map.getColumns("tg") FROM tab_tab_group tg JOIN tab t ON t.pk1 = tg.tab_pk1 JOIN tab_group g ON g.pk1 = tg.tab_group_pk1
 WHERE t.enabled_ind = 'Y' AND g.enabled_ind = 'Y' AND g.ext_ref = ${param.extRef}
   AND (t.restrict_to_roles IS DISTINCT FROM 'Y'
        OR EXISTS (SELECT 1 FROM tab_institution_roles r
                    WHERE r.tab_pk1 = t.pk1
                      AND (r.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.userId})
                           OR r.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = ${param.userId}))))
 ORDER BY tg."position", tg.pk1

-- @name loadTabsByTabGroupIdForUser
SELECT $map.getColumns("t") FROM tab t JOIN tab_tab_group tg ON tg.tab_pk1 = t.pk1
 WHERE tg.tab_group_pk1 = ${param.tabGroupId}
   AND (t.restrict_to_roles IS DISTINCT FROM 'Y'
        OR EXISTS (SELECT 1 FROM tab_institution_roles r
                    WHERE r.tab_pk1 = t.pk1
                      AND (r.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.userId})
                           OR r.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = ${param.userId}))))
 ORDER BY tg."position", tg.pk1

-- @name loadAvailableTabsForUser
SELECT $map.getColumns("t") FROM tab t
 WHERE t.enabled_ind = 'Y'
   AND (t.restrict_to_roles IS DISTINCT FROM 'Y'
        OR EXISTS (SELECT 1 FROM tab_institution_roles r
                    WHERE r.tab_pk1 = t.pk1
                      AND (r.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.userId})
                           OR r.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = ${param.userId}))))
 ORDER BY t."position", t.pk1

-- @name loadAllTabsForUser
SELECT $map.getColumns("t") FROM tab t
 WHERE t.restrict_to_roles IS DISTINCT FROM 'Y'
    OR EXISTS (SELECT 1 FROM tab_institution_roles r
                WHERE r.tab_pk1 = t.pk1
                  AND (r.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = ${param.userId})
                       OR r.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = ${param.userId})))
 ORDER BY t."position", t.pk1
