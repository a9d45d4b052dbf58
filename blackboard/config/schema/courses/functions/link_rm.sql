-- Deletes a row of link by its key.
CREATE OR REPLACE FUNCTION link_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM link t WHERE t.pk1 = link_rm.p1;
END;
$$ LANGUAGE plpgsql
