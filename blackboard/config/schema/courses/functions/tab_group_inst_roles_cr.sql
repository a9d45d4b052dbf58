-- Inserts a row of tab_group_inst_roles.
CREATE OR REPLACE FUNCTION tab_group_inst_roles_cr(
    "tab_group_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab_group_inst_roles ("pk1", "tab_group_pk1", "institution_roles_pk1")
  VALUES (nextval('tab_group_inst_roles_seq'), tab_group_inst_roles_cr."tab_group_pk1", tab_group_inst_roles_cr."institution_roles_pk1")
  RETURNING tab_group_inst_roles.pk1 INTO tab_group_inst_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
