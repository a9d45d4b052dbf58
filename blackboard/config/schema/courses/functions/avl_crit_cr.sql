-- Inserts a row of avl_crit (avl_crit).
CREATE OR REPLACE FUNCTION avl_crit_cr(
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "max_score" float8 DEFAULT NULL,
    "min_score" float8 DEFAULT NULL,
    "avl_rule_pk1" bigint DEFAULT NULL,
    "reviewed_content_pk1" bigint DEFAULT NULL,
    "gradebook_main_pk1" bigint DEFAULT NULL,
    "negate_ind" text DEFAULT NULL,
    "crit_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_crit ("pk1", "start_date", "end_date", "max_score", "min_score", "avl_rule_pk1", "reviewed_content_pk1", "gradebook_main_pk1", "negate_ind", "crit_type")
  VALUES (nextval('avl_crit_seq'), avl_crit_cr."start_date", avl_crit_cr."end_date", avl_crit_cr."max_score", avl_crit_cr."min_score", avl_crit_cr."avl_rule_pk1", avl_crit_cr."reviewed_content_pk1", avl_crit_cr."gradebook_main_pk1", avl_crit_cr."negate_ind", avl_crit_cr."crit_type")
  RETURNING avl_crit.pk1 INTO avl_crit_cr.pk1;
END;
$$ LANGUAGE plpgsql
