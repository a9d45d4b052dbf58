-- Inserts a row of gateway_course_categories (gateway_course_categories).
CREATE OR REPLACE FUNCTION gateway_course_categories_cr(
    "gatewaycat_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_course_categories ("pk1", "gatewaycat_pk1", "crsmain_pk1", "data_src_pk1", "available_ind", "row_status")
  VALUES (nextval('gateway_course_categories_seq'), gateway_course_categories_cr."gatewaycat_pk1", gateway_course_categories_cr."crsmain_pk1", gateway_course_categories_cr."data_src_pk1", gateway_course_categories_cr."available_ind", COALESCE(gateway_course_categories_cr."row_status", 0))
  RETURNING gateway_course_categories.pk1 INTO gateway_course_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
