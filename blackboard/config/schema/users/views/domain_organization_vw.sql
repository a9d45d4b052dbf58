-- The organizations collected into each administrative domain.
CREATE OR REPLACE VIEW domain_organization_vw AS
SELECT c.domain_pk1, c.course_main_pk1 FROM domain_organization_coll c
