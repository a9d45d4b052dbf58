-- Portal tabs and tab groups; the DAOs call these with the parameter names below.
CREATE OR REPLACE FUNCTION tab_group_cr(ext_ref text DEFAULT NULL, enabled_ind text DEFAULT NULL, "position" int DEFAULT NULL,
    label text DEFAULT NULL, allow_add_personal_tab_ind text DEFAULT NULL, allow_add_system_tab_ind text DEFAULT NULL,
    restrict_to_roles text DEFAULT NULL, OUT pk1 bigint) AS $$
BEGIN
  INSERT INTO tab_group (pk1, ext_ref, enabled_ind, "position", label, allow_add_personal_tab_ind, allow_add_system_tab_ind,
                         restrict_to_roles, dtcreated, dtmodified)
  VALUES (nextval('tab_group_seq'), tab_group_cr.ext_ref, tab_group_cr.enabled_ind,
          COALESCE(tab_group_cr."position", (SELECT COALESCE(max(g."position"), 0) + 1 FROM tab_group g)),
          tab_group_cr.label, tab_group_cr.allow_add_personal_tab_ind, tab_group_cr.allow_add_system_tab_ind,
          tab_group_cr.restrict_to_roles, clock_timestamp(), clock_timestamp())
  RETURNING tab_group.pk1 INTO tab_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
