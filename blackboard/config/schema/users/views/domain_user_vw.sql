-- The users of each administrative domain: those collected by its criteria and those added by hand.
CREATE OR REPLACE VIEW domain_user_vw AS
SELECT c.domain_pk1, c.user_pk1 FROM domain_user_coll c
UNION
SELECT u.domain_pk1, u.user_pk1 FROM domain_user u
