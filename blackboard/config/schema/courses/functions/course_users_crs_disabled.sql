-- A disabled course disables its memberships (row_status_crs_disable 2), enabling it clears that.
CREATE OR REPLACE FUNCTION course_users_crs_disabled(p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_crs_disable = 2 WHERE cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
