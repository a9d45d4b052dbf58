-- Lists a user, by user name, in a domain's user list (table domain_user).
CREATE OR REPLACE FUNCTION domain_user_cr(domain_pk1 bigint, user_id text) RETURNS void AS $$
BEGIN
  INSERT INTO domain_user (domain_pk1, user_pk1)
  SELECT domain_user_cr.domain_pk1, u.pk1 FROM users u
  WHERE u.user_id = domain_user_cr.user_id
    AND NOT EXISTS (SELECT 1 FROM domain_user d WHERE d.domain_pk1 = domain_user_cr.domain_pk1 AND d.user_pk1 = u.pk1);
END;
$$ LANGUAGE plpgsql
