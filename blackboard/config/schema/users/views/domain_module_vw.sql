-- The portal modules collected into each administrative domain.
CREATE OR REPLACE VIEW domain_module_vw AS
SELECT c.domain_pk1, c.module_pk1 FROM domain_module_coll c
