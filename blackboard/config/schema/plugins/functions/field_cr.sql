-- Inserts a row of field (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION field_cr(attribute_name varchar, attribute_entity_type varchar, cols_width integer, help text, bb_required_ind varchar, hidden_ind varchar, required_ind varchar, writable_ind varchar, label varchar, default_value varchar, rows_height integer, step_pk1 bigint, display_order integer, field_type varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO field (pk1, attribute_name, attribute_entity_type, cols_width, help, bb_required_ind, hidden_ind, required_ind, writable_ind, label, default_value, rows_height, step_pk1, display_order, field_type)
  VALUES (nextval('field_seq'), field_cr.attribute_name, field_cr.attribute_entity_type, field_cr.cols_width, field_cr.help, field_cr.bb_required_ind, field_cr.hidden_ind, field_cr.required_ind, field_cr.writable_ind, field_cr.label, field_cr.default_value, field_cr.rows_height, field_cr.step_pk1, field_cr.display_order, field_cr.field_type)
  RETURNING field.pk1 INTO field_cr.pk1;
END;
$$ LANGUAGE plpgsql
