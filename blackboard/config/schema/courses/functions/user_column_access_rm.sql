-- Deletes a row of user_column_access by its key.
CREATE OR REPLACE FUNCTION user_column_access_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_column_access t WHERE t.pk1 = user_column_access_rm.p1;
END;
$$ LANGUAGE plpgsql
