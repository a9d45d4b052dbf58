-- Deletes a row of tab_tab_group by its key.
CREATE OR REPLACE FUNCTION tab_tab_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_tab_group t WHERE t.pk1 = tab_tab_group_rm.p1;
END;
$$ LANGUAGE plpgsql
