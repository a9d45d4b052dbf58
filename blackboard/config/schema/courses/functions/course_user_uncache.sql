CREATE OR REPLACE FUNCTION course_user_uncache(p_users_pk1 bigint, p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_cache = 0 WHERE cu.users_pk1 = p_users_pk1 AND cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
