-- Inserts a row of tab (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION tab_cr(
    "type" varchar DEFAULT NULL,
    "enabled_ind" varchar DEFAULT NULL,
    "short_name" varchar DEFAULT NULL,
    "label" text DEFAULT NULL,
    "url" text DEFAULT NULL,
    "position" integer DEFAULT NULL,
    "internal_handle" varchar DEFAULT NULL,
    "tools_avl_ind" varchar DEFAULT NULL,
    "links_avl_ind" varchar DEFAULT NULL,
    "search_avl_ind" varchar DEFAULT NULL,
    "sponsors_avl_ind" varchar DEFAULT NULL,
    "tools_label" text DEFAULT NULL,
    "links_label" text DEFAULT NULL,
    "search_label" text DEFAULT NULL,
    "sponsors_label" text DEFAULT NULL,
    "allow_delete" varchar DEFAULT NULL,
    "allow_disable" varchar DEFAULT NULL,
    "restrict_to_roles" varchar DEFAULT NULL,
    "ext_ref" varchar DEFAULT NULL,
    "course_search_avl_ind" varchar DEFAULT NULL,
    "course_search_label" text DEFAULT NULL,
    "tab_scope" varchar DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    "page_header" text DEFAULT NULL,
    "page_header_format_type" varchar DEFAULT NULL,
    "title_type" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab ("pk1", "type", "enabled_ind", "short_name", "label", "url", "position", "internal_handle", "tools_avl_ind", "links_avl_ind", "search_avl_ind", "sponsors_avl_ind", "tools_label", "links_label", "search_label", "sponsors_label", "allow_delete", "allow_disable", "restrict_to_roles", "ext_ref", "course_search_avl_ind", "course_search_label", "tab_scope", "crsmain_pk1", "users_pk1", "page_header", "page_header_format_type", "title_type")
  VALUES (nextval('tab_seq'), tab_cr."type", tab_cr."enabled_ind", tab_cr."short_name", tab_cr."label", tab_cr."url", tab_cr."position", tab_cr."internal_handle", tab_cr."tools_avl_ind", tab_cr."links_avl_ind", tab_cr."search_avl_ind", tab_cr."sponsors_avl_ind", tab_cr."tools_label", tab_cr."links_label", tab_cr."search_label", tab_cr."sponsors_label", tab_cr."allow_delete", tab_cr."allow_disable", tab_cr."restrict_to_roles", tab_cr."ext_ref", tab_cr."course_search_avl_ind", tab_cr."course_search_label", tab_cr."tab_scope", tab_cr."crsmain_pk1", tab_cr."users_pk1", tab_cr."page_header", tab_cr."page_header_format_type", tab_cr."title_type")
  RETURNING tab.pk1 INTO tab_cr.pk1;
END;
$$ LANGUAGE plpgsql
