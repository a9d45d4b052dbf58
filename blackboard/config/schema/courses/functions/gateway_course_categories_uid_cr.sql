-- Inserts a row of gateway_course_categories_uid (gateway_course_categories_uid).
CREATE OR REPLACE FUNCTION gateway_course_categories_uid_cr(
    "membership_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_course_categories_uid ("pk1", "membership_pk1", "batch_uid")
  VALUES (nextval('gateway_course_categories_uid_seq'), gateway_course_categories_uid_cr."membership_pk1", gateway_course_categories_uid_cr."batch_uid")
  RETURNING gateway_course_categories_uid.pk1 INTO gateway_course_categories_uid_cr.pk1;
END;
$$ LANGUAGE plpgsql
