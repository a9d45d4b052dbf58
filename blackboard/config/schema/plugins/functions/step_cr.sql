-- Inserts a row of step (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION step_cr(title varchar, form_pk1 bigint, display_order integer, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO step (pk1, title, form_pk1, display_order)
  VALUES (nextval('step_seq'), step_cr.title, step_cr.form_pk1, step_cr.display_order)
  RETURNING step.pk1 INTO step_cr.pk1;
END;
$$ LANGUAGE plpgsql
