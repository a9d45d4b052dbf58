-- Inserts a row of module_admin (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION module_admin_cr(module_pk1 bigint, users_pk1 bigint, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO module_admin (pk1, module_pk1, users_pk1)
  VALUES (nextval('module_admin_seq'), module_admin_cr.module_pk1, module_admin_cr.users_pk1)
  RETURNING module_admin.pk1 INTO module_admin_cr.pk1;
END;
$$ LANGUAGE plpgsql
