-- Removes a host's configuration entry (delete procedure of SystemConfigRegistryDbMap).
CREATE OR REPLACE FUNCTION bb_config_registry_rm(p1 bigint)
RETURNS void
AS $$
BEGIN
  DELETE FROM bb_config_registry WHERE bb_config_registry.pk1 = bb_config_registry_rm.p1;
END;
$$ LANGUAGE plpgsql
