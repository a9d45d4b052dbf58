-- Deletes a session with its keys (RemoveSessionQuery of SessionDAO, the session key as p1).
CREATE OR REPLACE FUNCTION sessions_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM session_inds k WHERE k.sesn_session_id = sessions_rm.p1;
  DELETE FROM sessions t WHERE t.session_id = sessions_rm.p1;
END;
$$ LANGUAGE plpgsql
