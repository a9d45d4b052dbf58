-- Deletes a row of tab_institution_roles by its key.
CREATE OR REPLACE FUNCTION tab_institution_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_institution_roles t WHERE t.pk1 = tab_institution_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
