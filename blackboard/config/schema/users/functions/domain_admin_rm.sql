-- Deletes rows of domain_admin by key (p1), or by domain and user (DomainAdminDAO).
CREATE OR REPLACE FUNCTION domain_admin_rm(p1 bigint DEFAULT NULL, domain_pk1 bigint DEFAULT NULL,
    user_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM domain_admin t
  WHERE (domain_admin_rm.p1 IS NULL OR t.pk1 = domain_admin_rm.p1)
    AND (domain_admin_rm.domain_pk1 IS NULL OR t.domain_pk1 = domain_admin_rm.domain_pk1)
    AND (domain_admin_rm.user_pk1 IS NULL OR t.user_pk1 = domain_admin_rm.user_pk1)
    AND (domain_admin_rm.p1 IS NOT NULL OR domain_admin_rm.domain_pk1 IS NOT NULL OR domain_admin_rm.user_pk1 IS NOT NULL);
END;
$$ LANGUAGE plpgsql
