-- Deletes a row of group_tool by its key.
CREATE OR REPLACE FUNCTION group_tool_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_tool t WHERE t.pk1 = group_tool_rm.p1;
END;
$$ LANGUAGE plpgsql
