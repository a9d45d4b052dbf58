-- Inserts a row of gradebook_symbol (insert procedure of its DbMaps: one parameter per INPUT column, any left out by a map
-- taking NULL; the version is set by the row version trigger); returns the new pk1.
CREATE OR REPLACE FUNCTION gradebook_symbol_cr(
  "symbol" varchar DEFAULT NULL,
  "lower_bound" float8 DEFAULT NULL,
  "upper_bound" float8 DEFAULT NULL,
  "absolute_translation" float8 DEFAULT NULL,
  "gradebook_translator_pk1" bigint DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gradebook_symbol (pk1, "symbol", "lower_bound", "upper_bound", "absolute_translation", "gradebook_translator_pk1")
  VALUES (nextval('gradebook_symbol_seq'), gradebook_symbol_cr."symbol", gradebook_symbol_cr."lower_bound", gradebook_symbol_cr."upper_bound", gradebook_symbol_cr."absolute_translation", gradebook_symbol_cr."gradebook_translator_pk1")
  RETURNING gradebook_symbol.pk1 INTO gradebook_symbol_cr.pk1;
END;
$$ LANGUAGE plpgsql
