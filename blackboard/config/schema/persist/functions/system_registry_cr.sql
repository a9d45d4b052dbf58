-- Inserts a row of system_registry (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION system_registry_cr(registry_key varchar, registry_value varchar, permissions varchar, description varchar, registry_long_value text DEFAULT NULL, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions, description, registry_long_value)
  VALUES (nextval('system_registry_seq'), clock_timestamp(), system_registry_cr.registry_key, system_registry_cr.registry_value, system_registry_cr.permissions, system_registry_cr.description, system_registry_cr.registry_long_value)
  RETURNING system_registry.pk1 INTO system_registry_cr.pk1;
END;
$$ LANGUAGE plpgsql
