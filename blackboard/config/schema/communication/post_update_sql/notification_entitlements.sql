-- The course entitlements of notifications (NautilusEntitlement): the student course role receives notifications,
-- the instructor course role those of submissions.
INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label)
SELECT nextval('entitlement_seq'), e.uid, 'Course', e.uid
FROM (VALUES ('notifications.VIEW'), ('notifications.submissions.VIEW')) AS e(uid)
WHERE NOT EXISTS (SELECT 1 FROM entitlement x WHERE x.entitlement_uid = e.uid)
/
INSERT INTO course_roles_entitlement (pk1, course_role, entitlement_uid)
SELECT nextval('course_roles_entitlement_seq'), r.role, r.uid
FROM (VALUES ('S', 'notifications.VIEW'), ('P', 'notifications.submissions.VIEW')) AS r(role, uid)
WHERE NOT EXISTS (SELECT 1 FROM course_roles_entitlement x WHERE x.course_role = r.role AND x.entitlement_uid = r.uid)
/
