-- Removes a user registry entry (delete procedure of UserRegistryEntryDbMap).
CREATE OR REPLACE FUNCTION user_registry_rm(p1 bigint)
RETURNS void
AS $$
BEGIN
  DELETE FROM user_registry WHERE user_registry.pk1 = user_registry_rm.p1;
END;
$$ LANGUAGE plpgsql
