-- Inserts a row of brands (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION brands_cr(virtual_hosts_pk1 bigint, institution_roles_pk1 bigint, hostname varchar, available_ind varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO brands (pk1, virtual_hosts_pk1, institution_roles_pk1, hostname, available_ind)
  VALUES (nextval('brands_seq'), brands_cr.virtual_hosts_pk1, brands_cr.institution_roles_pk1, brands_cr.hostname, brands_cr.available_ind)
  RETURNING brands.pk1 INTO brands_cr.pk1;
END;
$$ LANGUAGE plpgsql
