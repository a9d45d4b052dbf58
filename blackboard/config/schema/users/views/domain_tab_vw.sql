-- The tabs of each administrative domain: collected by its criteria and added by hand.
CREATE OR REPLACE VIEW domain_tab_vw AS
SELECT c.domain_pk1, c.tab_pk1 FROM domain_tab_coll c
UNION
SELECT t.domain_pk1, t.tab_pk1 FROM domain_tab t
