-- Inserts a row of module_type (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION module_type_cr(plugins_pk1 bigint, title varchar, ext_ref varchar, class varchar, jsp_dir varchar, view_jsp varchar, edit_jsp varchar, admin_jsp varchar, ui_creatable_ind varchar, enabled_ind varchar, webapp_context varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO module_type (pk1, plugins_pk1, title, ext_ref, class, jsp_dir, view_jsp, edit_jsp, admin_jsp, ui_creatable_ind, enabled_ind, webapp_context)
  VALUES (nextval('module_type_seq'), module_type_cr.plugins_pk1, module_type_cr.title, module_type_cr.ext_ref, module_type_cr.class, module_type_cr.jsp_dir, module_type_cr.view_jsp, module_type_cr.edit_jsp, module_type_cr.admin_jsp, module_type_cr.ui_creatable_ind, module_type_cr.enabled_ind, module_type_cr.webapp_context)
  RETURNING module_type.pk1 INTO module_type_cr.pk1;
END;
$$ LANGUAGE plpgsql
