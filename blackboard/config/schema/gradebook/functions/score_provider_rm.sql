-- Deletes a score provider (p1) with its actions.
CREATE OR REPLACE FUNCTION score_provider_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM score_provider_action a WHERE a.score_provider_pk1 = score_provider_rm.p1;
  DELETE FROM score_provider t WHERE t.pk1 = score_provider_rm.p1;
END;
$$ LANGUAGE plpgsql
