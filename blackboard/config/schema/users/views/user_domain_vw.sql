-- The domains each user administers, with the system role the user holds there.
CREATE OR REPLACE VIEW user_domain_vw AS
SELECT a.user_pk1, a.domain_pk1, a.system_role FROM domain_admin a
