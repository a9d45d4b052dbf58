-- Inserts a session key (SessionKey).
CREATE OR REPLACE FUNCTION session_inds_cr(
    ind_name text DEFAULT NULL,
    ind_value text DEFAULT NULL,
    ind_long_value text DEFAULT NULL,
    sesn_session_id bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO session_inds (pk1, ind_name, ind_value, ind_long_value, sesn_session_id)
  VALUES (nextval('session_inds_seq'), session_inds_cr.ind_name, session_inds_cr.ind_value, session_inds_cr.ind_long_value, session_inds_cr.sesn_session_id)
  RETURNING session_inds.pk1 INTO session_inds_cr.pk1;
END;
$$ LANGUAGE plpgsql
