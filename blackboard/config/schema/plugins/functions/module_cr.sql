-- Inserts a row of module (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION module_cr(plugins_pk1 bigint, ext_ref varchar, module_type_ext_ref varchar, title varchar, description varchar, short_name varchar, text_format_type varchar, admin_ind varchar, allow_personalization varchar, deletable_ind varchar, detachable_ind varchar, display_title_ind varchar, enabled_ind varchar, install_available varchar, user_addable_ind varchar, manageable_ind varchar, async_ind varchar, allow_async_ind varchar, sort_priority integer, availability_mask integer, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO module (pk1, plugins_pk1, ext_ref, module_type_ext_ref, title, description, short_name, text_format_type, admin_ind, allow_personalization, deletable_ind, detachable_ind, display_title_ind, enabled_ind, install_available, user_addable_ind, manageable_ind, async_ind, allow_async_ind, sort_priority, availability_mask)
  VALUES (nextval('module_seq'), module_cr.plugins_pk1, module_cr.ext_ref, module_cr.module_type_ext_ref, module_cr.title, module_cr.description, module_cr.short_name, module_cr.text_format_type, module_cr.admin_ind, module_cr.allow_personalization, module_cr.deletable_ind, module_cr.detachable_ind, module_cr.display_title_ind, module_cr.enabled_ind, module_cr.install_available, module_cr.user_addable_ind, module_cr.manageable_ind, module_cr.async_ind, module_cr.allow_async_ind, module_cr.sort_priority, module_cr.availability_mask)
  RETURNING module.pk1 INTO module_cr.pk1;
END;
$$ LANGUAGE plpgsql
