-- Deletes a user with the rows that belong to it (delete procedure of UserDbMap).
CREATE OR REPLACE FUNCTION users_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_roles r WHERE r.users_pk1 = users_rm.p1;
  DELETE FROM observer_user o WHERE o.users_pk1 = users_rm.p1 OR o.observer_pk1 = users_rm.p1;
  DELETE FROM users_blocks b WHERE b.users_pk1 = users_rm.p1 OR b.blocked_pk1 = users_rm.p1;
  DELETE FROM domain_admin d WHERE d.user_pk1 = users_rm.p1;
  DELETE FROM domain_user_coll c WHERE c.user_pk1 = users_rm.p1;
  DELETE FROM domain_user d WHERE d.user_pk1 = users_rm.p1;
  DELETE FROM users u WHERE u.pk1 = users_rm.p1;
END;
$$ LANGUAGE plpgsql
