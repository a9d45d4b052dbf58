-- Deletes a row of domain_admin by its key.
CREATE OR REPLACE FUNCTION domain_admin_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_admin t WHERE t.pk1 = domain_admin_rm.pk1;
END;
$$ LANGUAGE plpgsql
