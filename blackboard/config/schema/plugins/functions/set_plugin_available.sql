-- Sets the status of a plug-in; the status arrives as its field name, which is the letter PlugInDbMap
-- stores (Y available, N unavailable, I inactive, C corrupt). The enabled state of the plug-in's
-- course tools is kept for the navigation settings and not used here.
CREATE OR REPLACE FUNCTION set_plugin_available(p_pk1 bigint, p_status varchar, p_enabled_state varchar) RETURNS void AS $$
BEGIN
  UPDATE plugins SET available_flag = p_status WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql
