-- Inserts a row of gateway_categories (gateway_categories).
CREATE OR REPLACE FUNCTION gateway_categories_cr(
    "gatewaycat_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "frontpage_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "restrict_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_categories ("pk1", "gatewaycat_pk1", "data_src_pk1", "batch_uid", "title", "description", "row_status", "frontpage_ind", "available_ind", "restrict_ind")
  VALUES (nextval('gateway_categories_seq'), gateway_categories_cr."gatewaycat_pk1", gateway_categories_cr."data_src_pk1", gateway_categories_cr."batch_uid", gateway_categories_cr."title", gateway_categories_cr."description", COALESCE(gateway_categories_cr."row_status", 0), gateway_categories_cr."frontpage_ind", gateway_categories_cr."available_ind", gateway_categories_cr."restrict_ind")
  RETURNING gateway_categories.pk1 INTO gateway_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
