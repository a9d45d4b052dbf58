-- Inserts a row of forum_registry (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION forum_registry_cr(registry_key varchar, registry_value varchar, forummain_pk1 bigint, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO forum_registry (pk1, registry_key, registry_value, forummain_pk1)
  VALUES (nextval('forum_registry_seq'), forum_registry_cr.registry_key, forum_registry_cr.registry_value, forum_registry_cr.forummain_pk1)
  RETURNING forum_registry.pk1 INTO forum_registry_cr.pk1;
END;
$$ LANGUAGE plpgsql
