-- Inserts a row of group_tool (group_tool).
CREATE OR REPLACE FUNCTION group_tool_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "application" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_tool ("pk1", "groups_pk1", "application")
  VALUES (nextval('group_tool_seq'), group_tool_cr."groups_pk1", group_tool_cr."application")
  RETURNING group_tool.pk1 INTO group_tool_cr.pk1;
END;
$$ LANGUAGE plpgsql
