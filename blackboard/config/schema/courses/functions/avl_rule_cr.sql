-- Inserts a row of avl_rule (avl_rule).
CREATE OR REPLACE FUNCTION avl_rule_cr(
    "title" text DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "rule_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_rule ("pk1", "title", "course_contents_pk1", "rule_type")
  VALUES (nextval('avl_rule_seq'), avl_rule_cr."title", avl_rule_cr."course_contents_pk1", avl_rule_cr."rule_type")
  RETURNING avl_rule.pk1 INTO avl_rule_cr.pk1;
END;
$$ LANGUAGE plpgsql
