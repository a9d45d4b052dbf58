-- Inserts a row of module_group (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION module_group_cr(institution_roles_pk1 bigint, title varchar, module_group_type varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO module_group (pk1, institution_roles_pk1, title, module_group_type)
  VALUES (nextval('module_group_seq'), module_group_cr.institution_roles_pk1, module_group_cr.title, module_group_cr.module_group_type)
  RETURNING module_group.pk1 INTO module_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
