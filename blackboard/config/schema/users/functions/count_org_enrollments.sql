-- Number of organizations a user is enrolled in (UserSearch by organization enrolment count).
CREATE OR REPLACE FUNCTION count_org_enrollments(users_pk1 bigint) RETURNS int AS $$
BEGIN
  RETURN (SELECT count(*) FROM course_users cu JOIN course_main cm ON cm.pk1 = cu.crsmain_pk1
          WHERE cu.users_pk1 = count_org_enrollments.users_pk1 AND cm.service_level = 'C');
END;
$$ LANGUAGE plpgsql
