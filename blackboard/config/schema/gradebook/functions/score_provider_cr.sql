-- Inserts a row of score_provider (insert procedure of ScoreProviderDbMap: one parameter per INPUT column); returns
-- the new pk1.
CREATE OR REPLACE FUNCTION score_provider_cr(
  "name" varchar DEFAULT NULL,
  "handle" varchar DEFAULT NULL,
  "grade_action" varchar DEFAULT NULL,
  "review_action" varchar DEFAULT NULL,
  "allow_multiple" varchar DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO score_provider (pk1, "name", "handle", "grade_action", "review_action", "allow_multiple", "date_modified")
  VALUES (nextval('score_provider_seq'), score_provider_cr."name", score_provider_cr."handle", score_provider_cr."grade_action", score_provider_cr."review_action", score_provider_cr."allow_multiple", clock_timestamp())
  RETURNING score_provider.pk1 INTO score_provider_cr.pk1;
END;
$$ LANGUAGE plpgsql
