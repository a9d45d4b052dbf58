-- Inserts a row of community_course_categories (community_course_categories).
CREATE OR REPLACE FUNCTION community_course_categories_cr(
    "commcat_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_course_categories ("pk1", "commcat_pk1", "crsmain_pk1", "data_src_pk1", "available_ind", "row_status")
  VALUES (nextval('community_course_categories_seq'), community_course_categories_cr."commcat_pk1", community_course_categories_cr."crsmain_pk1", community_course_categories_cr."data_src_pk1", community_course_categories_cr."available_ind", COALESCE(community_course_categories_cr."row_status", 0))
  RETURNING community_course_categories.pk1 INTO community_course_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
