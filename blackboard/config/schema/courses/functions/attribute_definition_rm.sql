-- Deletes a row of attribute_definition by its key.
CREATE OR REPLACE FUNCTION attribute_definition_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM attribute_definition t WHERE t.pk1 = attribute_definition_rm.p1;
END;
$$ LANGUAGE plpgsql
