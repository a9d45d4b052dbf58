-- Inserts an institution role (PortalRoleDbMap).
CREATE OR REPLACE FUNCTION institution_roles_cr(
    role_name text DEFAULT NULL,
    role_id text DEFAULT NULL,
    description text DEFAULT NULL,
    data_src_pk1 bigint DEFAULT NULL,
    guest_ind text DEFAULT NULL,
    removable_ind text DEFAULT NULL,
    self_selectable_ind text DEFAULT NULL,
    row_status int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO institution_roles (pk1, role_name, role_id, description, data_src_pk1, guest_ind, removable_ind, self_selectable_ind, row_status)
  VALUES (nextval('institution_roles_seq'), institution_roles_cr.role_name, institution_roles_cr.role_id, institution_roles_cr.description, institution_roles_cr.data_src_pk1, institution_roles_cr.guest_ind, institution_roles_cr.removable_ind, institution_roles_cr.self_selectable_ind, COALESCE(institution_roles_cr.row_status, 0))
  RETURNING institution_roles.pk1 INTO institution_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
