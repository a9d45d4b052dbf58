-- Inserts a row of module_layout (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION module_layout_cr(module_pk1 bigint, layout_pk1 bigint, column_number integer, "position" integer, manually_added_ind varchar, minimized_ind varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO module_layout (pk1, module_pk1, layout_pk1, column_number, "position", manually_added_ind, minimized_ind)
  VALUES (nextval('module_layout_seq'), module_layout_cr.module_pk1, module_layout_cr.layout_pk1, module_layout_cr.column_number, module_layout_cr."position", module_layout_cr.manually_added_ind, module_layout_cr.minimized_ind)
  RETURNING module_layout.pk1 INTO module_layout_cr.pk1;
END;
$$ LANGUAGE plpgsql
