-- Inserts a row of entitlement (insert procedure of its map: one parameter per INPUT column, the new pk1 returned);
-- a plug-in's entitlements are saved through it when the plug-in is installed.
CREATE OR REPLACE FUNCTION entitlement_cr(entitlement_uid varchar, plugins_pk1 bigint, entitlement_type varchar, label varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO entitlement (pk1, entitlement_uid, plugins_pk1, entitlement_type, label)
  VALUES (nextval('entitlement_seq'), entitlement_cr.entitlement_uid, entitlement_cr.plugins_pk1, entitlement_cr.entitlement_type, entitlement_cr.label)
  RETURNING entitlement.pk1 INTO entitlement_cr.pk1;
END;
$$ LANGUAGE plpgsql
