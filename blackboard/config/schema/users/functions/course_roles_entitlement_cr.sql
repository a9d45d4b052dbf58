-- Grants an entitlement to a course role (CourseRoleEntitlementDbMap).
CREATE OR REPLACE FUNCTION course_roles_entitlement_cr(
    course_role text DEFAULT NULL,
    entitlement_uid text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_roles_entitlement (pk1, course_role, entitlement_uid)
  VALUES (nextval('course_roles_entitlement_seq'), course_roles_entitlement_cr.course_role, course_roles_entitlement_cr.entitlement_uid)
  RETURNING course_roles_entitlement.pk1 INTO course_roles_entitlement_cr.pk1;
END;
$$ LANGUAGE plpgsql
