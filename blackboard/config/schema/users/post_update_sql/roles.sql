-- The shipped roles: the default institution role STUDENT, the system roles, and the entitlements
-- the system administrator and the plain user hold (the administrator may also impersonate in a
-- course), and the shipped course roles.
INSERT INTO institution_roles (pk1, role_name, role_id, description, guest_ind, removable_ind, self_selectable_ind, row_status)
SELECT nextval('institution_roles_seq'), 'role.student.name', 'STUDENT', 'role.student.description', 'N', 'N', 'N', 0
WHERE NOT EXISTS (SELECT 1 FROM institution_roles WHERE role_id = 'STUDENT')
/
INSERT INTO system_roles (pk1, system_role, name, description, removable_ind)
SELECT nextval('system_roles_seq'), r.id, r.name, r.name, 'N'
FROM (VALUES ('Z', 'system_admin'), ('H', 'system_support'), ('C', 'course_creator'), ('R', 'course_support'),
             ('A', 'account_admin'), ('U', 'guest'), ('N', 'user'), ('O', 'observer'), ('X', 'integration'),
             ('Y', 'portal')) AS r(id, name)
WHERE NOT EXISTS (SELECT 1 FROM system_roles s WHERE s.system_role = r.id)
/
INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label)
SELECT nextval('entitlement_seq'), e.uid, 'System', e.uid
FROM (VALUES ('system.user.CREATE'), ('system.user.VIEW'), ('system.user.DELETE'), ('system.user.availability.MODIFY'),
             ('system.user.properties.MODIFY'), ('system.administration.top.VIEW'),
             ('system.observer_user.CREATE'), ('system.observer_user.DELETE'), ('observer.associations.VIEW')) AS e(uid)
WHERE NOT EXISTS (SELECT 1 FROM entitlement x WHERE x.entitlement_uid = e.uid)
/
INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid)
SELECT nextval('system_roles_entitlement_seq'), 'Z', e.entitlement_uid FROM entitlement e
WHERE e.entitlement_type = 'System'
  AND NOT EXISTS (SELECT 1 FROM system_roles_entitlement x WHERE x.system_role = 'Z' AND x.entitlement_uid = e.entitlement_uid)
/
INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label)
SELECT nextval('entitlement_seq'), 'course.user-impersonate.EXECUTE', 'Course', 'course.user-impersonate.EXECUTE'
WHERE NOT EXISTS (SELECT 1 FROM entitlement x WHERE x.entitlement_uid = 'course.user-impersonate.EXECUTE')
/
INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid)
SELECT nextval('system_roles_entitlement_seq'), 'Z', 'course.user-impersonate.EXECUTE'
WHERE NOT EXISTS (SELECT 1 FROM system_roles_entitlement x WHERE x.system_role = 'Z' AND x.entitlement_uid = 'course.user-impersonate.EXECUTE')
/
INSERT INTO domain (pk1, name, batch_uid, description, default_ind, manual_ind)
SELECT nextval('domain_seq'), 'default', 'default', 'The whole institution', 'Y', 'N'
WHERE NOT EXISTS (SELECT 1 FROM domain WHERE default_ind = 'Y')
/
INSERT INTO auth_provider_log_counts (pk1, auth_provider_pk1)
SELECT nextval('auth_provider_log_counts_seq'), NULL
WHERE NOT EXISTS (SELECT 1 FROM auth_provider_log_counts WHERE auth_provider_pk1 IS NULL)
/
INSERT INTO auth_provider (pk1, name, description, enabled_ind, configured_ind, extension_id, lookup_method, position)
SELECT nextval('auth_provider_seq'), 'default', 'User names and passwords kept in this system', 'Y', 'Y',
       'blackboard.platform.defaultAuthProviderType', 'U', 1
WHERE NOT EXISTS (SELECT 1 FROM auth_provider WHERE extension_id = 'blackboard.platform.defaultAuthProviderType')
/
INSERT INTO auth_provider_log_counts (pk1, auth_provider_pk1)
SELECT nextval('auth_provider_log_counts_seq'), p.pk1 FROM auth_provider p
WHERE p.extension_id = 'blackboard.platform.defaultAuthProviderType'
  AND NOT EXISTS (SELECT 1 FROM auth_provider_log_counts c WHERE c.auth_provider_pk1 = p.pk1)
/
INSERT INTO domain (pk1, name, batch_uid, description, default_ind, manual_ind)
SELECT nextval('domain_seq'), 'Top', 'Top', 'Domain of the root node of the institutional hierarchy', 'N', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM domain WHERE batch_uid = 'Top')
/
INSERT INTO mi_node (pk1, parent_pk1, domain_pk1, batch_uid, name, description, dtcreated)
SELECT nextval('mi_node_seq'), NULL, d.pk1, 'Top', 'Top', 'The institution', clock_timestamp()
FROM domain d WHERE d.batch_uid = 'Top' AND NOT EXISTS (SELECT 1 FROM mi_node WHERE batch_uid = 'Top')
/
INSERT INTO course_roles (pk1, course_role, name, org_name, removable_ind, course_org_ind, act_as_instructor_ind, sort_order)
SELECT nextval('course_roles_seq'), r.id, r.name, r.org_name, 'N', 'B', r.instructor, r.sort_order
FROM (VALUES ('P', 'Instructor', 'Leader', 'Y', 10), ('T', 'Teaching Assistant', 'Assistant', 'Y', 20),
             ('B', 'Course Builder', 'Builder', 'N', 30), ('G', 'Grader', 'Grader', 'N', 40),
             ('S', 'Student', 'Participant', 'N', 50), ('U', 'Guest', 'Guest', 'N', 60))
     AS r(id, name, org_name, instructor, sort_order)
WHERE NOT EXISTS (SELECT 1 FROM course_roles c WHERE c.course_role = r.id)
/
