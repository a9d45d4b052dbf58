-- The course entitlements of the grade center that the instructor course role holds: modifying the grade center
-- (which makes an instructor a default delegated grader) and reconciling delegated grades. The grader role modifies
-- the grade center too (the graders of a student that needs grading).
INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label)
SELECT nextval('entitlement_seq'), e.uid, 'Course', e.uid
FROM (VALUES ('course.gradebook.MODIFY'), ('course.gradebook-reconcile.EXECUTE')) AS e(uid)
WHERE NOT EXISTS (SELECT 1 FROM entitlement x WHERE x.entitlement_uid = e.uid)
/
INSERT INTO course_roles_entitlement (pk1, course_role, entitlement_uid)
SELECT nextval('course_roles_entitlement_seq'), 'P', e.uid
FROM (VALUES ('course.gradebook.MODIFY'), ('course.gradebook-reconcile.EXECUTE')) AS e(uid)
WHERE NOT EXISTS (SELECT 1 FROM course_roles_entitlement x WHERE x.course_role = 'P' AND x.entitlement_uid = e.uid)
/
INSERT INTO course_roles_entitlement (pk1, course_role, entitlement_uid)
SELECT nextval('course_roles_entitlement_seq'), 'G', 'course.gradebook.MODIFY'
WHERE NOT EXISTS (SELECT 1 FROM course_roles_entitlement x WHERE x.course_role = 'G' AND x.entitlement_uid = 'course.gradebook.MODIFY')
/
