-- Moves a membership in the order of its user's course list (display_order).
CREATE OR REPLACE FUNCTION reposition_course_memberships(course_users_pk1 bigint, new_position int) RETURNS void AS $$
DECLARE
  v_user bigint;
BEGIN
  SELECT cu.users_pk1 INTO v_user FROM course_users cu WHERE cu.pk1 = reposition_course_memberships.course_users_pk1;
  UPDATE course_users t SET display_order = o.rn
    FROM (SELECT s.pk1, row_number() OVER (ORDER BY s.display_order, s.pk1)
                 + CASE WHEN row_number() OVER (ORDER BY s.display_order, s.pk1) >= reposition_course_memberships.new_position THEN 1 ELSE 0 END AS rn
            FROM course_users s WHERE s.users_pk1 = v_user AND s.pk1 <> reposition_course_memberships.course_users_pk1) o
   WHERE t.pk1 = o.pk1;
  UPDATE course_users t SET display_order = reposition_course_memberships.new_position WHERE t.pk1 = reposition_course_memberships.course_users_pk1;
END;
$$ LANGUAGE plpgsql
