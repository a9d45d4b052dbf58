-- Inserts a row of plugins (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION plugins_cr(name varchar, handle varchar, vendor_id varchar, vendor_name varchar, vendor_url varchar, vendor_description varchar, description varchar, default_locale varchar, action_http_config varchar, action_http_remove varchar, version_major integer, version_minor integer, version_patch integer, version_prerelease varchar, version_build_metadata varchar, permissions varchar, legacy_ui_ind varchar, hidden_ind varchar, signed_ind varchar, listener_flag varchar, available_flag varchar, deploy_type varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO plugins (pk1, name, handle, vendor_id, vendor_name, vendor_url, vendor_description, description, default_locale, action_http_config, action_http_remove, version_major, version_minor, version_patch, version_prerelease, version_build_metadata, permissions, legacy_ui_ind, hidden_ind, signed_ind, listener_flag, available_flag, deploy_type)
  VALUES (nextval('plugins_seq'), plugins_cr.name, plugins_cr.handle, plugins_cr.vendor_id, plugins_cr.vendor_name, plugins_cr.vendor_url, plugins_cr.vendor_description, plugins_cr.description, plugins_cr.default_locale, plugins_cr.action_http_config, plugins_cr.action_http_remove, plugins_cr.version_major, plugins_cr.version_minor, plugins_cr.version_patch, plugins_cr.version_prerelease, plugins_cr.version_build_metadata, plugins_cr.permissions, plugins_cr.legacy_ui_ind, plugins_cr.hidden_ind, plugins_cr.signed_ind, plugins_cr.listener_flag, plugins_cr.available_flag, plugins_cr.deploy_type)
  RETURNING plugins.pk1 INTO plugins_cr.pk1;
END;
$$ LANGUAGE plpgsql
