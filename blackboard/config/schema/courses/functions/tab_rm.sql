-- Deletes a row of tab by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION tab_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE tab_pk1 = tab_rm.p1;
  DELETE FROM tab_institution_roles WHERE tab_pk1 = tab_rm.p1;
  DELETE FROM tab t WHERE t.pk1 = tab_rm.p1;
END;
$$ LANGUAGE plpgsql
