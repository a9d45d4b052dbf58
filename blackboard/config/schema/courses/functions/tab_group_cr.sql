-- Inserts a row of tab_group (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION tab_group_cr(
    "enabled_ind" varchar DEFAULT NULL,
    "position" integer DEFAULT NULL,
    "label" varchar DEFAULT NULL,
    "ext_ref" varchar DEFAULT NULL,
    "allow_add_personal_tab_ind" varchar DEFAULT NULL,
    "allow_add_system_tab_ind" varchar DEFAULT NULL,
    "restrict_to_roles" varchar DEFAULT NULL,
    "dtmodified" timestamp DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab_group ("pk1", "enabled_ind", "position", "label", "ext_ref", "allow_add_personal_tab_ind", "allow_add_system_tab_ind", "restrict_to_roles", "dtmodified")
  VALUES (nextval('tab_group_seq'), tab_group_cr."enabled_ind", tab_group_cr."position", tab_group_cr."label", tab_group_cr."ext_ref", tab_group_cr."allow_add_personal_tab_ind", tab_group_cr."allow_add_system_tab_ind", tab_group_cr."restrict_to_roles", COALESCE(tab_group_cr."dtmodified", clock_timestamp()))
  RETURNING tab_group.pk1 INTO tab_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
