-- Inserts a row of content_handlers (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION content_handlers_cr(name varchar, handle varchar, action_http_create varchar, action_http_modify varchar, action_http_remove varchar, available_ind varchar, alignable_ind varchar, can_copy_ind varchar, icon_list varchar, icon_toolbar varchar, plugins_pk1 bigint, proxy_tools_pk1 bigint, blti_placement_pk1 bigint, action_http_view varchar, action_http_cpview varchar, application varchar, enabled_state varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO content_handlers (pk1, name, handle, action_http_create, action_http_modify, action_http_remove, available_ind, alignable_ind, can_copy_ind, icon_list, icon_toolbar, plugins_pk1, proxy_tools_pk1, blti_placement_pk1, action_http_view, action_http_cpview, application, enabled_state)
  VALUES (nextval('content_handlers_seq'), content_handlers_cr.name, content_handlers_cr.handle, content_handlers_cr.action_http_create, content_handlers_cr.action_http_modify, content_handlers_cr.action_http_remove, content_handlers_cr.available_ind, content_handlers_cr.alignable_ind, content_handlers_cr.can_copy_ind, content_handlers_cr.icon_list, content_handlers_cr.icon_toolbar, content_handlers_cr.plugins_pk1, content_handlers_cr.proxy_tools_pk1, content_handlers_cr.blti_placement_pk1, content_handlers_cr.action_http_view, content_handlers_cr.action_http_cpview, content_handlers_cr.application, content_handlers_cr.enabled_state)
  RETURNING content_handlers.pk1 INTO content_handlers_cr.pk1;
END;
$$ LANGUAGE plpgsql
