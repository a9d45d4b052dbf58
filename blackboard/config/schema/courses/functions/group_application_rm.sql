-- Deletes a row of group_application by its key.
CREATE OR REPLACE FUNCTION group_application_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_application t WHERE t.pk1 = group_application_rm.p1;
END;
$$ LANGUAGE plpgsql
