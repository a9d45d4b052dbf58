-- The entitlements these actions check: the system administrator creates courses and organizations,
-- creates users and chooses their course roles in a user-enrolment feed and manages tab groups;
-- a course's instructor, teaching assistant and course builder create and change its content.
INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label)
SELECT nextval('entitlement_seq'), e.uid, e.type, e.uid
FROM (VALUES ('system.course.CREATE', 'System'), ('system.org.CREATE', 'System'),
             ('system.portaloptions.managetabgroups.VIEW', 'System'), ('system.portaloptions.managetabgroups.CREATE', 'System'),
             ('system.portaloptions.managetabgroups.MODIFY', 'System'), ('system.portaloptions.managetabgroups.DELETE', 'System'),
             ('course.user.CREATE', 'Course'), ('course.user-role.MODIFY', 'Course'),
             ('course.content.CREATE', 'Course'), ('course.content.MODIFY', 'Course')) AS e(uid, type)
WHERE NOT EXISTS (SELECT 1 FROM entitlement x WHERE x.entitlement_uid = e.uid)
/
INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid)
SELECT nextval('system_roles_entitlement_seq'), 'Z', e.uid
FROM (VALUES ('system.course.CREATE'), ('system.org.CREATE'), ('system.portaloptions.managetabgroups.VIEW'),
             ('system.portaloptions.managetabgroups.CREATE'), ('system.portaloptions.managetabgroups.MODIFY'),
             ('system.portaloptions.managetabgroups.DELETE'), ('course.user.CREATE'), ('course.user-role.MODIFY')) AS e(uid)
WHERE NOT EXISTS (SELECT 1 FROM system_roles_entitlement x WHERE x.system_role = 'Z' AND x.entitlement_uid = e.uid)
/
INSERT INTO course_roles_entitlement (pk1, course_role, entitlement_uid)
SELECT nextval('course_roles_entitlement_seq'), r.role, e.uid
FROM (VALUES ('P'), ('T'), ('B')) AS r(role), (VALUES ('course.content.CREATE'), ('course.content.MODIFY')) AS e(uid)
WHERE NOT EXISTS (SELECT 1 FROM course_roles_entitlement x WHERE x.course_role = r.role AND x.entitlement_uid = e.uid)
/
