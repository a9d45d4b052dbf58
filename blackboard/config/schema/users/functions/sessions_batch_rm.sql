-- Deletes the sessions whose ids are listed in session_ids, separated by strDelimiter, with their keys.
CREATE OR REPLACE FUNCTION sessions_batch_rm(session_ids text, strdelimiter text) RETURNS void AS $$
BEGIN
  DELETE FROM session_inds k
  WHERE k.sesn_session_id IN (SELECT trim(s)::bigint FROM unnest(string_to_array(sessions_batch_rm.session_ids, sessions_batch_rm.strdelimiter)) s WHERE trim(s) <> '');
  DELETE FROM sessions t
  WHERE t.session_id IN (SELECT trim(s)::bigint FROM unnest(string_to_array(sessions_batch_rm.session_ids, sessions_batch_rm.strdelimiter)) s WHERE trim(s) <> '');
END;
$$ LANGUAGE plpgsql
