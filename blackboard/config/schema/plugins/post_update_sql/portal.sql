-- The shipped portal: the module types of the program's module classes (HTML modules, the login
-- module), the module group for everyone, the login module and the modules of a group's page, all
-- shown to everyone, and the entitlement to manage modules.
INSERT INTO module_type (pk1, title, ext_ref, class, jsp_dir, view_jsp, edit_jsp, admin_jsp, ui_creatable_ind, enabled_ind)
SELECT nextval('module_type_seq'), t.title, t.ext_ref, t.class, t.jsp_dir, 'view.jsp', t.edit_jsp, t.admin_jsp, t.ui_creatable, 'Y'
FROM (VALUES ('HTML', 'html', 'blackboard.portal.servlet.JspModuleClass', '/portal/modules/html', 'edit.jsp', 'admin.jsp', 'Y'),
             ('Login', 'bb/login', 'blackboard.portal.servlet.LoginModuleClass', '/portal/modules/login', NULL, NULL, 'N'))
     AS t(title, ext_ref, class, jsp_dir, edit_jsp, admin_jsp, ui_creatable)
WHERE NOT EXISTS (SELECT 1 FROM module_type x WHERE x.ext_ref = t.ext_ref)
/
INSERT INTO module_group (pk1, title, module_group_type)
SELECT nextval('module_group_seq'), 'Everyone', 'E'
WHERE NOT EXISTS (SELECT 1 FROM module_group WHERE module_group_type = 'E')
/
INSERT INTO module (pk1, ext_ref, module_type_ext_ref, title, description, text_format_type, admin_ind, allow_personalization,
                    deletable_ind, detachable_ind, display_title_ind, enabled_ind, install_available, user_addable_ind,
                    manageable_ind, async_ind, allow_async_ind, sort_priority, availability_mask)
SELECT nextval('module_seq'), m.ext_ref, m.type, m.title, m.title, 'P', 'N', 'N', 'N', 'N', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 0, 0
FROM (VALUES ('portal/login', 'bb/login', 'Login'),
             ('learning/group-properties', 'html', 'Group Properties'),
             ('learning/group-coursework', 'html', 'Group Coursework'),
             ('learning/group-tools', 'html', 'Group Tools')) AS m(ext_ref, type, title)
WHERE NOT EXISTS (SELECT 1 FROM module x WHERE x.ext_ref = m.ext_ref)
/
INSERT INTO module_module_group (pk1, module_group_pk1, module_pk1)
SELECT nextval('module_module_group_seq'), g.pk1, m.pk1
FROM module m, module_group g
WHERE m.ext_ref IN ('portal/login', 'learning/group-properties', 'learning/group-coursework', 'learning/group-tools')
  AND g.module_group_type = 'E'
  AND NOT EXISTS (SELECT 1 FROM module_module_group x WHERE x.module_pk1 = m.pk1 AND x.module_group_pk1 = g.pk1)
/
INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label)
SELECT nextval('entitlement_seq'), 'system.portaloptions.managemodules.MODIFY', 'System', 'system.portaloptions.managemodules.MODIFY'
WHERE NOT EXISTS (SELECT 1 FROM entitlement x WHERE x.entitlement_uid = 'system.portaloptions.managemodules.MODIFY')
/
INSERT INTO portal_viewer (pk1, users_pk1, portal_viewer_type)
SELECT nextval('portal_viewer_seq'), u.pk1, 'U' FROM users u
WHERE NOT EXISTS (SELECT 1 FROM portal_viewer pv WHERE pv.users_pk1 = u.pk1)
