-- Inserts a row of tag (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION tag_cr(value varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tag (pk1, value)
  VALUES (nextval('tag_seq'), tag_cr.value)
  RETURNING tag.pk1 INTO tag_cr.pk1;
END;
$$ LANGUAGE plpgsql
