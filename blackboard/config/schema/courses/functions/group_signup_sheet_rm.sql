-- Deletes a row of group_signup_sheet by its key.
CREATE OR REPLACE FUNCTION group_signup_sheet_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_signup_sheet t WHERE t.pk1 = group_signup_sheet_rm.p1;
END;
$$ LANGUAGE plpgsql
