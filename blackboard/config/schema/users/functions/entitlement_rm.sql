-- Deletes a row of entitlement by its key (a plug-in's entitlement its new version no longer has).
CREATE OR REPLACE FUNCTION entitlement_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM entitlement t WHERE t.pk1 = entitlement_rm.p1;
END;
$$ LANGUAGE plpgsql
