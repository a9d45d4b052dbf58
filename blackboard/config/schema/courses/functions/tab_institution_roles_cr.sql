-- Inserts a row of tab_institution_roles.
CREATE OR REPLACE FUNCTION tab_institution_roles_cr(
    "tab_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab_institution_roles ("pk1", "tab_pk1", "institution_roles_pk1")
  VALUES (nextval('tab_institution_roles_seq'), tab_institution_roles_cr."tab_pk1", tab_institution_roles_cr."institution_roles_pk1")
  RETURNING tab_institution_roles.pk1 INTO tab_institution_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
