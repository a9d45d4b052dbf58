-- Inserts a row of bb_config_registry (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION bb_config_registry_cr(hostname varchar, bb_config_props text, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO bb_config_registry (pk1, hostname, bb_config_props)
  VALUES (nextval('bb_config_registry_seq'), bb_config_registry_cr.hostname, bb_config_registry_cr.bb_config_props)
  RETURNING bb_config_registry.pk1 INTO bb_config_registry_cr.pk1;
END;
$$ LANGUAGE plpgsql
