-- Deletes a row of institution_roles by its key.
CREATE OR REPLACE FUNCTION institution_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM institution_roles t WHERE t.pk1 = institution_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
