-- Inserts a row of community_categories (community_categories).
CREATE OR REPLACE FUNCTION community_categories_cr(
    "batch_uid" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "frontpage_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "commcat_pk1" bigint DEFAULT NULL,
    "description" text DEFAULT NULL,
    "restrict_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_categories ("pk1", "batch_uid", "title", "row_status", "frontpage_ind", "available_ind", "data_src_pk1", "commcat_pk1", "description", "restrict_ind")
  VALUES (nextval('community_categories_seq'), community_categories_cr."batch_uid", community_categories_cr."title", COALESCE(community_categories_cr."row_status", 0), community_categories_cr."frontpage_ind", community_categories_cr."available_ind", community_categories_cr."data_src_pk1", community_categories_cr."commcat_pk1", community_categories_cr."description", community_categories_cr."restrict_ind")
  RETURNING community_categories.pk1 INTO community_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
