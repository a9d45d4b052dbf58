-- Deletes a row of tab_group_inst_roles by its key.
CREATE OR REPLACE FUNCTION tab_group_inst_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_group_inst_roles t WHERE t.pk1 = tab_group_inst_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
