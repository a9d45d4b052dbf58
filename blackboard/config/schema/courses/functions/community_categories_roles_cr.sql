-- Inserts a row of community_categories_roles (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION community_categories_roles_cr(
    "community_categories_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_categories_roles ("pk1", "community_categories_pk1", "institution_roles_pk1")
  VALUES (nextval('community_categories_roles_seq'), community_categories_roles_cr."community_categories_pk1", community_categories_roles_cr."institution_roles_pk1")
  RETURNING community_categories_roles.pk1 INTO community_categories_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
