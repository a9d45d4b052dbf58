-- Inserts a row of gateway_categories_roles (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION gateway_categories_roles_cr(
    "gateway_categories_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_categories_roles ("pk1", "gateway_categories_pk1", "institution_roles_pk1")
  VALUES (nextval('gateway_categories_roles_seq'), gateway_categories_roles_cr."gateway_categories_pk1", gateway_categories_roles_cr."institution_roles_pk1")
  RETURNING gateway_categories_roles.pk1 INTO gateway_categories_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
