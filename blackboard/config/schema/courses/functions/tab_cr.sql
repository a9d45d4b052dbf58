-- Inserts a row of tab (tab).
CREATE OR REPLACE FUNCTION tab_cr(
    "allow_delete" text DEFAULT NULL,
    "allow_disable" text DEFAULT NULL,
    "enabled_ind" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "url" text DEFAULT NULL,
    "restrict_to_roles" text DEFAULT NULL,
    "links_avl_ind" text DEFAULT NULL,
    "search_avl_ind" text DEFAULT NULL,
    "sponsors_avl_ind" text DEFAULT NULL,
    "tools_avl_ind" text DEFAULT NULL,
    "links_label" text DEFAULT NULL,
    "search_label" text DEFAULT NULL,
    "sponsors_label" text DEFAULT NULL,
    "tools_label" text DEFAULT NULL,
    "short_name" text DEFAULT NULL,
    "ext_ref" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab ("pk1", "allow_delete", "allow_disable", "enabled_ind", "label", "internal_handle", "position", "url", "restrict_to_roles", "links_avl_ind", "search_avl_ind", "sponsors_avl_ind", "tools_avl_ind", "links_label", "search_label", "sponsors_label", "tools_label", "short_name", "ext_ref")
  VALUES (nextval('tab_seq'), tab_cr."allow_delete", tab_cr."allow_disable", tab_cr."enabled_ind", tab_cr."label", tab_cr."internal_handle", tab_cr."position", tab_cr."url", tab_cr."restrict_to_roles", tab_cr."links_avl_ind", tab_cr."search_avl_ind", tab_cr."sponsors_avl_ind", tab_cr."tools_avl_ind", tab_cr."links_label", tab_cr."search_label", tab_cr."sponsors_label", tab_cr."tools_label", tab_cr."short_name", tab_cr."ext_ref")
  RETURNING tab.pk1 INTO tab_cr.pk1;
END;
$$ LANGUAGE plpgsql
