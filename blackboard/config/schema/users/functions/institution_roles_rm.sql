-- Deletes a row of institution_roles by its key.
CREATE OR REPLACE FUNCTION institution_roles_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM institution_roles t WHERE t.pk1 = institution_roles_rm.pk1;
END;
$$ LANGUAGE plpgsql
