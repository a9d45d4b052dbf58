-- Deletes a row of gateway_categories by its key.
CREATE OR REPLACE FUNCTION gateway_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_categories t WHERE t.pk1 = gateway_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
