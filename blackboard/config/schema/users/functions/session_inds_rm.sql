-- Deletes the key ind_name of a session, or all its keys when ind_name is null (SessionKeyDAO).
CREATE OR REPLACE FUNCTION session_inds_rm(ind_name varchar, sesn_session_id bigint) RETURNS void AS $$
BEGIN
  DELETE FROM session_inds k
  WHERE k.sesn_session_id = session_inds_rm.sesn_session_id
    AND (session_inds_rm.ind_name IS NULL OR k.ind_name = session_inds_rm.ind_name);
END;
$$ LANGUAGE plpgsql
