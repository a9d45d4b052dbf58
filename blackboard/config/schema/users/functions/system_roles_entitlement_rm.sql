-- Deletes a row of system_roles_entitlement by its key.
CREATE OR REPLACE FUNCTION system_roles_entitlement_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM system_roles_entitlement t WHERE t.pk1 = system_roles_entitlement_rm.p1;
END;
$$ LANGUAGE plpgsql
