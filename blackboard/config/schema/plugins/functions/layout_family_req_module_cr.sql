-- Inserts a row of layout_family_req_module (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION layout_family_req_module_cr(layout_family_pk1 bigint, module_pk1 bigint, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO layout_family_req_module (pk1, layout_family_pk1, module_pk1)
  VALUES (nextval('layout_family_req_module_seq'), layout_family_req_module_cr.layout_family_pk1, layout_family_req_module_cr.module_pk1)
  RETURNING layout_family_req_module.pk1 INTO layout_family_req_module_cr.pk1;
END;
$$ LANGUAGE plpgsql
