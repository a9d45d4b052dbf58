-- Inserts a row of module_module_group (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION module_module_group_cr(module_group_pk1 bigint, module_pk1 bigint, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO module_module_group (pk1, module_group_pk1, module_pk1)
  VALUES (nextval('module_module_group_seq'), module_module_group_cr.module_group_pk1, module_module_group_cr.module_pk1)
  RETURNING module_module_group.pk1 INTO module_module_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
