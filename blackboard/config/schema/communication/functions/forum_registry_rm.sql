-- Removes a forum registry entry (delete procedure of ForumRegistryEntryDbMap).
CREATE OR REPLACE FUNCTION forum_registry_rm(p1 bigint)
RETURNS void
AS $$
BEGIN
  DELETE FROM forum_registry WHERE forum_registry.pk1 = forum_registry_rm.p1;
END;
$$ LANGUAGE plpgsql
