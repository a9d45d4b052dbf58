-- Inserts a course role (CourseRoleDbMap).
CREATE OR REPLACE FUNCTION course_roles_cr(
    course_role text DEFAULT NULL,
    name text DEFAULT NULL,
    org_name text DEFAULT NULL,
    description text DEFAULT NULL,
    removable_ind text DEFAULT NULL,
    course_org_ind text DEFAULT NULL,
    act_as_instructor_ind text DEFAULT NULL,
    sort_order bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_roles (pk1, course_role, name, org_name, description, removable_ind, course_org_ind, act_as_instructor_ind, sort_order)
  VALUES (nextval('course_roles_seq'), course_roles_cr.course_role, course_roles_cr.name, course_roles_cr.org_name, course_roles_cr.description, course_roles_cr.removable_ind, course_roles_cr.course_org_ind, course_roles_cr.act_as_instructor_ind, course_roles_cr.sort_order)
  RETURNING course_roles.pk1 INTO course_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
