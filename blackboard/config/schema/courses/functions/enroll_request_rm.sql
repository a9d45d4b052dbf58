-- Deletes a row of enroll_request by its key.
CREATE OR REPLACE FUNCTION enroll_request_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM enroll_request t WHERE t.pk1 = enroll_request_rm.p1;
END;
$$ LANGUAGE plpgsql
