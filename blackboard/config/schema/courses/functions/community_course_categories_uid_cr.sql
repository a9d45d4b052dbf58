-- Inserts a row of community_course_categories_uid (community_course_categories_uid).
CREATE OR REPLACE FUNCTION community_course_categories_uid_cr(
    "membership_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_course_categories_uid ("pk1", "membership_pk1", "batch_uid")
  VALUES (nextval('community_course_categories_uid_seq'), community_course_categories_uid_cr."membership_pk1", community_course_categories_uid_cr."batch_uid")
  RETURNING community_course_categories_uid.pk1 INTO community_course_categories_uid_cr.pk1;
END;
$$ LANGUAGE plpgsql
