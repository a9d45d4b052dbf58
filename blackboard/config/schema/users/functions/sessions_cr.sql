-- Inserts a session (session map of SessionDAO).
CREATE OR REPLACE FUNCTION sessions_cr(
    "timestamp" timestamp DEFAULT NULL,
    user_id text DEFAULT NULL,
    md5 text DEFAULT NULL,
    secured_md5 text DEFAULT NULL,
    batch_uid text DEFAULT NULL,
    one_time_token text DEFAULT NULL,
    user_id_pk1 bigint DEFAULT NULL,
    user_id_sos_id_pk2 int DEFAULT NULL,
    fingerprint text DEFAULT NULL,
    file_server_md5 text DEFAULT NULL,
    file_one_time_md5 text DEFAULT NULL,
    OUT session_id bigint)
AS $$
BEGIN
  INSERT INTO sessions (session_id, "timestamp", user_id, md5, secured_md5, batch_uid, one_time_token, user_id_pk1, user_id_sos_id_pk2, fingerprint, file_server_md5, file_one_time_md5)
  VALUES (nextval('sessions_seq'), COALESCE(sessions_cr."timestamp", clock_timestamp()), sessions_cr.user_id, sessions_cr.md5, sessions_cr.secured_md5, sessions_cr.batch_uid, sessions_cr.one_time_token, sessions_cr.user_id_pk1, sessions_cr.user_id_sos_id_pk2, sessions_cr.fingerprint, sessions_cr.file_server_md5, sessions_cr.file_one_time_md5)
  RETURNING sessions.session_id INTO sessions_cr.session_id;
END;
$$ LANGUAGE plpgsql
