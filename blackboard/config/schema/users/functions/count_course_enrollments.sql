-- Number of courses a user is enrolled in (UserSearch by course enrolment count, an observee's number of courses).
CREATE OR REPLACE FUNCTION count_course_enrollments(users_pk1 bigint) RETURNS int AS $$
BEGIN
  RETURN (SELECT count(*) FROM course_users cu JOIN course_main cm ON cm.pk1 = cu.crsmain_pk1
          WHERE cu.users_pk1 = count_course_enrollments.users_pk1 AND cm.service_level = 'F');
END;
$$ LANGUAGE plpgsql
