-- Deletes a row of tab_group by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION tab_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE tab_group_pk1 = tab_group_rm.p1;
  DELETE FROM tab_group_inst_roles WHERE tab_group_pk1 = tab_group_rm.p1;
  DELETE FROM tab_group t WHERE t.pk1 = tab_group_rm.p1;
END;
$$ LANGUAGE plpgsql
