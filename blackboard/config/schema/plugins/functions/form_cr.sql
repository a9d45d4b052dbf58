-- Inserts a row of form (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION form_cr(integration_key varchar, default_ind varchar, system_available_ind varchar, instructions varchar, text_format_type varchar, hidden_ind varchar, page_header varchar, title varchar, entity_key varchar, description varchar, unit_restricted_ind varchar, unit_children_ind varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO form (pk1, integration_key, default_ind, system_available_ind, instructions, text_format_type, hidden_ind, page_header, title, entity_key, description, unit_restricted_ind, unit_children_ind)
  VALUES (nextval('form_seq'), form_cr.integration_key, form_cr.default_ind, form_cr.system_available_ind, form_cr.instructions, form_cr.text_format_type, form_cr.hidden_ind, form_cr.page_header, form_cr.title, form_cr.entity_key, form_cr.description, form_cr.unit_restricted_ind, form_cr.unit_children_ind)
  RETURNING form.pk1 INTO form_cr.pk1;
END;
$$ LANGUAGE plpgsql
