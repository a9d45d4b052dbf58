-- Removes a virtual installation (delete procedure of VirtualInstallationDbMap); its hosts go with it.
CREATE OR REPLACE FUNCTION bb_instance_rm(p1 bigint)
RETURNS void
AS $$
BEGIN
  DELETE FROM bb_instance WHERE bb_instance.pk1 = bb_instance_rm.p1;
END;
$$ LANGUAGE plpgsql
