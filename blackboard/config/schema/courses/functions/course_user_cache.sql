-- Sets the row status (and its cached copy) of a membership, given by id or by user and course.
CREATE OR REPLACE FUNCTION course_user_cache(p_course_users_pk1 bigint, p_users_pk1 bigint, p_crsmain_pk1 bigint, p_row_status int, p_row_status_cache int) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status = COALESCE(p_row_status, cu.row_status), row_status_cache = p_row_status_cache
   WHERE cu.pk1 = p_course_users_pk1 OR (cu.users_pk1 = p_users_pk1 AND cu.crsmain_pk1 = p_crsmain_pk1);
END;
$$ LANGUAGE plpgsql
