-- The tab groups collected into each administrative domain.
CREATE OR REPLACE VIEW domain_tabgroup_vw AS
SELECT c.domain_pk1, c.tabgroup_pk1 FROM domain_tabgroup_coll c
