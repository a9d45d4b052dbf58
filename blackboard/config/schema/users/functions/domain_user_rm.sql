-- Removes a user, by user name, from the user collection of a domain.
CREATE OR REPLACE FUNCTION domain_user_rm(domain_pk1 bigint, user_id text) RETURNS void AS $$
BEGIN
  DELETE FROM domain_user_coll c USING users u
  WHERE c.users_pk1 = u.pk1 AND u.user_id = domain_user_rm.user_id AND c.domain_pk1 = domain_user_rm.domain_pk1;
END;
$$ LANGUAGE plpgsql
/
