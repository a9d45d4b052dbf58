-- Removes a user, by user name, from a domain's user list (table domain_user).
CREATE OR REPLACE FUNCTION domain_user_rm(domain_pk1 bigint, user_id text) RETURNS void AS $$
BEGIN
  DELETE FROM domain_user d USING users u
  WHERE d.user_pk1 = u.pk1 AND u.user_id = domain_user_rm.user_id AND d.domain_pk1 = domain_user_rm.domain_pk1;
END;
$$ LANGUAGE plpgsql
