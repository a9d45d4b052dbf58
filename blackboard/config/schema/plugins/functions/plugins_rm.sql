-- Removes a plug-in with everything it registered.
CREATE OR REPLACE FUNCTION plugins_rm(p1 bigint) RETURNS void AS $$
BEGIN
  PERFORM plugins_clear_for_update(p1);
  DELETE FROM module_layout WHERE module_pk1 IN (SELECT pk1 FROM module WHERE plugins_pk1 = p1);
  DELETE FROM portal_extra_info WHERE module_pk1 IN (SELECT pk1 FROM module WHERE plugins_pk1 = p1);
  DELETE FROM module WHERE plugins_pk1 = p1;
  DELETE FROM channel WHERE plugins_pk1 = p1;
  DELETE FROM entitlement WHERE plugins_pk1 = p1;
  DELETE FROM plugins WHERE pk1 = plugins_rm.p1;
END;
$$ LANGUAGE plpgsql
