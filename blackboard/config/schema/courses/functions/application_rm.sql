-- Deletes a row of application by its key.
CREATE OR REPLACE FUNCTION application_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM application t WHERE t.pk1 = application_rm.p1;
END;
$$ LANGUAGE plpgsql
