-- Grants an entitlement to a system role (SystemRoleEntitlementDbMap).
CREATE OR REPLACE FUNCTION system_roles_entitlement_cr(
    system_role text DEFAULT NULL,
    entitlement_uid text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid)
  VALUES (nextval('system_roles_entitlement_seq'), system_roles_entitlement_cr.system_role, system_roles_entitlement_cr.entitlement_uid)
  RETURNING system_roles_entitlement.pk1 INTO system_roles_entitlement_cr.pk1;
END;
$$ LANGUAGE plpgsql
