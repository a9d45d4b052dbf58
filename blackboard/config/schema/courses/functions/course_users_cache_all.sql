CREATE OR REPLACE FUNCTION course_users_cache_all(p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_cache = cu.row_status WHERE cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
