-- Adds a user, by user name, to the user collection of a domain.
CREATE OR REPLACE FUNCTION domain_user_cr(domain_pk1 bigint, user_id text) RETURNS void AS $$
BEGIN
  INSERT INTO domain_user_coll (pk1, domain_pk1, users_pk1)
  SELECT nextval('domain_user_coll_seq'), domain_user_cr.domain_pk1, u.pk1 FROM users u
  WHERE u.user_id = domain_user_cr.user_id
    AND NOT EXISTS (SELECT 1 FROM domain_user_coll c WHERE c.domain_pk1 = domain_user_cr.domain_pk1 AND c.users_pk1 = u.pk1);
END;
$$ LANGUAGE plpgsql
/
