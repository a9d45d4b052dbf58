-- Removes a brand with its host and role associations.
CREATE OR REPLACE FUNCTION virtual_hosts_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM brands WHERE virtual_hosts_pk1 = virtual_hosts_rm.p1;
  DELETE FROM virtual_hosts WHERE pk1 = virtual_hosts_rm.p1;
END;
$$ LANGUAGE plpgsql
